/*
 * Configures Glide to decode images as ARGB_8888 bitmaps, with full 8-bit alpha and colour
 * channels, and registers no extra components.
 */
package com.minevan.bubbles.hacker.anonymous.wallpapers;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule  {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
