package android.app.wallpaper

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 type, which the SDK 35 jar lacks;
 * a Gradle build finds it in its SDK 36 stubs jar, this Maven build here. Nothing uses it.
 */
class WallpaperDescription
