/*
 * Stands in for the platform's android.app.wallpaper.WallpaperDescription (SDK 36), which Robolectric
 * 4.18.1's ShadowWallpaperManager names in its methods: without it, WallpaperManager cannot load on
 * SDK 35. Nothing uses it.
 */
package android.app.wallpaper;

/**
 * Needs no members: only the class name has to resolve when the shadow loads.
 */
public final class WallpaperDescription {
}
