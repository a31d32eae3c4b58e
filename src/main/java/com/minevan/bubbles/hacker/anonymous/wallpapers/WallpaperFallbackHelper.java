package com.minevan.bubbles.hacker.anonymous.wallpapers;

import android.content.Context;
import android.content.Intent;

/** How the gallery sets a wallpaper on this build. */
public final class WallpaperFallbackHelper {

	private WallpaperFallbackHelper() {
	}

	/** The photo goes to a "Set as" chooser. */
	public static boolean useAttachChooser() {
		return true;
	}

	/**
	 * False: when no app takes the "Set as" chooser, the gallery writes the photo to the
	 * wallpaper itself.
	 */
	public static boolean hasFallback() {
		return false;
	}

	/** Opens the system's wallpaper picker. */
	public static void runFallback(Context context) {
		// When no app takes ACTION_SET_WALLPAPER, startActivity throws ActivityNotFoundException,
		// and nothing here catches it.
		context.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
