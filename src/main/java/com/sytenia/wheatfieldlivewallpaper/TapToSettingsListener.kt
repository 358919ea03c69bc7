/*
 * Turns a quick, nearly stationary touch into opening the settings activity. The caller must
 * record each touch-down time through setTouchDownTime and its coordinates in the array returned
 * by touchDownPosition. onTouch is then called when the touch ends. A touch counts only if it
 * comes from the same pointer id as the previous onTouch call, lasts under 250 ms and moves less
 * than 5% of the screen on each axis. It is also ignored while prefs.isLocked() is true.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.badlogic.gdx.Gdx
import kotlin.math.abs

class TapToSettingsListener(
    private val context: Context
) {
    private val prefs = WallpaperPrefs.getInstance(context)
    private val screenWidth = Gdx.graphics.width
    private val screenHeight = Gdx.graphics.height
    private var pointerId = 0
    private val touchStart = IntArray(2)
    private var lastTapTime = 0L

    fun setTouchDownTime(time: Long) {
        lastTapTime = time
    }

    /**
     * This returns the live array rather than a copy, so the caller writes the down position into
     * it.
     */
    fun touchDownPosition(): IntArray {
        return touchStart
    }

    fun onTouch(screenX: Int, screenY: Int, pointer: Int) {
        if (pointer == pointerId) {
            val now = android.os.SystemClock.uptimeMillis()
            if (now > lastTapTime) {
                // A short touch that barely moved counts as a tap and opens the settings.
                if (now < lastTapTime + 250) {
                    val hasScreenMetrics = screenHeight != 0 && screenWidth != 0
                    val deltaX = if (hasScreenMetrics) abs(screenX - touchStart[0]).toFloat() / screenWidth else 1.0f
                    // If a screen dimension is zero, the deltas become 1.0 and the touch can never
                    // count as a tap. For a width of 1080, a tap must move less than 54 px
                    // horizontally.
                    val deltaY = if (hasScreenMetrics) abs(screenY - touchStart[1]).toFloat() / screenHeight else 1.0f

                    if (!prefs.isLocked() && deltaX < 0.05f && deltaY < 0.05f) {
                        val intent = Intent(
                            context,
                            if (Build.VERSION.SDK_INT >= 26) Settings28::class.java else Settings::class.java
                        ).apply {
                            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                        try {
                            context.startActivity(intent)
                            prefs.setEnabled(true)
                        } catch (_: IllegalArgumentException) {
                            prefs.setEnabled(false)
                        } catch (_: NullPointerException) {
                            prefs.setEnabled(false)
                        }
                        // Pushing the time a second ahead makes onTouch ignore calls until
                        // setTouchDownTime replaces it.
                        lastTapTime = now + 1000
                    }
                } else {
                    lastTapTime = now
                }
            }
        }
        // The pointer is recorded after every call, so the next onTouch is compared against this
        // pointer.
        pointerId = pointer
    }
}
