/* The host's part: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 (API 36) class
 * in its method signatures, and the API 35 android-all lacks it, so android.app.WallpaperManager
 * fails to initialize (NoClassDefFoundError) unless the name resolves. Only the name is needed. */
package android.app.wallpaper;

public final class WallpaperDescription {
}
