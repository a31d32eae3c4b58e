package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this SDK 36 class, which the SDK 35 runtime lacks;
 * without it the first use of WallpaperManager fails with NoClassDefFoundError.
 */
public final class WallpaperDescription {
}
