/*
 * Fills a padded vertical list with a checkbox for each on/off wallpaper setting and a labelled
 * SeekBar for each numeric one, then adds the list to the container. Text and padding sizes come
 * from SettingsHelper.scaleDp. Every control starts at the stored value, and every change goes
 * through save(), which writes the value and then raises both static change flags.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.app.Activity
import android.util.TypedValue
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * One control for each setting the wallpaper reads; a change is saved and marked so the running
 * wallpaper rebuilds with it.
 */
class SettingsContentBuilder {
    fun build(container: RelativeLayout, help: SettingsHelper, activity: Activity) {
        val prefs = WallpaperPrefs.getInstance(activity)
        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = help.scaleDp(15f).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val textSize = help.scaleDp(18f)

        fun check(label: String, setting: WallpaperPrefs.Setting<Boolean>) {
            list.addView(CheckBox(activity).apply {
                text = label
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                isChecked = setting.get()
                setOnCheckedChangeListener { _, checked -> save { setting.set(checked) } }
            })
        }

        // A slider of steps + 1 positions, from min in steps of step.
        fun slider(label: String, min: Float, step: Float, steps: Int, value: Float, set: (Float) -> Unit) {
            list.addView(TextView(activity).apply {
                text = label
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            })
            list.addView(SeekBar(activity).apply {
                max = steps
                // The stored value maps back to a position by rounding. For example, a speed of
                // 0.0004 with min and step 0.0001 gives (0.0004 - 0.0001) / 0.0001 = 3.
                progress = Math.round((value - min) / step)
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    // This also fires when code sets progress. Each call saves min + p * step, so
                    // density at position 5 saves 10 + 5 * 10 = 60.
                    override fun onProgressChanged(bar: SeekBar, p: Int, fromUser: Boolean) = save { set(min + p * step) }
                    override fun onStartTrackingTouch(bar: SeekBar) {}
                    override fun onStopTrackingTouch(bar: SeekBar) {}
                })
            })
        }

        check("Music", prefs.music())
        check("Clouds", prefs.clouds())
        // The ranges are speed 0.0001 to 0.001, density 10 to 200 (rounded to an Int before it is
        // stored) and height 0.5 to 1.5.
        slider("Speed", 0.0001f, 0.0001f, 9, prefs.speed().get()) { prefs.speed().set(it) }
        slider("Density", 10f, 10f, 19, prefs.density().get().toFloat()) { prefs.density().set(Math.round(it)) }
        slider("Height", 0.5f, 0.1f, 10, prefs.heightFactor().get()) { prefs.heightFactor().set(it) }
        container.addView(list)
    }

    private fun save(write: () -> Unit) {
        write()
        WallpaperPrefs.changed = true
        AppSettings.settingsChanged = true
    }
}
