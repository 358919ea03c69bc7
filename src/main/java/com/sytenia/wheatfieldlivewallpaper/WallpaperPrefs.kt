/*
 * Hands out typed Setting handles over the wallpaper's keys, together with the lock flag and the
 * rebuild time. A Setting reads the stored value or its default and writes through apply(). The
 * companion keeps one instance per application context and the changed flag.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.content.Context
import android.content.SharedPreferences

/**
 * The wallpaper's settings, kept in the app's SharedPreferences.
 */
class WallpaperPrefs private constructor(private val app: Context) {
    private val sp: SharedPreferences = app.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    class Setting<T>(private val sp: SharedPreferences, private val key: String, private val default: T) {
        @Suppress("UNCHECKED_CAST")
        fun get(): T = (sp.all[key] ?: default) as T

        fun set(value: T) {
            val editor = sp.edit()
            // Only Boolean, Float and Int values are written. A value of any other type leaves the
            // key as it was, though apply() still runs.
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Float -> editor.putFloat(key, value)
                is Int -> editor.putInt(key, value)
            }
            editor.apply()
        }
    }

    fun music() = Setting(sp, MUSIC, true)
    fun clouds() = Setting(sp, "clouds", true)
    fun speed() = Setting(sp, "speed", 0.0004f)
    fun heightFactor() = Setting(sp, "heightFactor", 1f)
    fun density() = Setting(sp, "density", 100)

    /** Set once TapToSettingsListener has started the settings screen, cleared by that screen. */
    fun setEnabled(locked: Boolean) = sp.edit().putBoolean("locked", locked).apply()

    fun isLocked() = sp.getBoolean("locked", false)

    fun setRebuildTime(time: Long) = sp.edit().putLong("rebuildTime", time).apply()

    companion object {
        const val FILE = "wallpaper"
        const val MUSIC = "music"

        /** Set when a setting changes; the scene rebuilds on the next frame and clears it. */
        @Volatile
        var changed = false

        @Volatile
        private var instance: WallpaperPrefs? = null

        fun getInstance(context: Context): WallpaperPrefs {
            val app = context.applicationContext
            return instance?.takeIf { it.app === app } ?: synchronized(this) {
                WallpaperPrefs(app).also { instance = it }
            }
        }
    }
}
