package com.minevan.bubbles.hacker.anonymous.wallpapers;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a_2  {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images in 32-bit ARGB_8888 so the photos keep full colour depth.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
