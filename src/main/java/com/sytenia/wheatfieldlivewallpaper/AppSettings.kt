/*
 * Keeps the sound switch, the command server address and the last saved directives in the
 * SharedPreferences file that WallpaperPrefs uses, so the sound switch and WallpaperPrefs.music()
 * share one key. Each write goes through apply(), so a later read sees it at once while the disk
 * write finishes in the background.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.content.Context

/**
 * App-wide settings beside WallpaperPrefs, in the same SharedPreferences file.
 */
class AppSettings private constructor(private val app: Context) {
    private val sp = app.getSharedPreferences(WallpaperPrefs.FILE, Context.MODE_PRIVATE)

    /** The same stored setting as WallpaperPrefs.music(). */
    val soundPref = SoundPref()

    inner class SoundPref {
        var enabled: Boolean
            get() = sp.getBoolean(WallpaperPrefs.MUSIC, true)
            set(value) = sp.edit().putBoolean(WallpaperPrefs.MUSIC, value).apply()
    }

    /** The command server's base address; ApiClient falls back to its own when none is set. */
    var serverAddress: String?
        get() = sp.getString("serverAddress", null)
        set(value) = sp.edit().putString("serverAddress", value).apply()

    /**
     * The directives are kept as the raw string given, and SettingsHelper.contentItems parses that
     * string as a JSON object.
     */
    fun saveDirectives(directives: String) = sp.edit().putString("directives", directives).apply()

    fun directives(): String? = sp.getString("directives", null)

    companion object {
        /** Set when a setting changes; BackgroundMusic re-reads the sound setting and clears it. */
        @Volatile
        var settingsChanged = false

        @Volatile
        private var instance: AppSettings? = null

        fun getInstance(context: Context): AppSettings {
            val app = context.applicationContext
            // A cached instance is reused only when its application context is the identical
            // object, and any other context builds and caches a new one.
            return instance?.takeIf { it.app === app } ?: synchronized(this) {
                AppSettings(app).also { instance = it }
            }
        }
    }
}
