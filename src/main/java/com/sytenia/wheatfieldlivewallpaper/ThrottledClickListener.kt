/*
 * Drops any click that comes within 500 ms of the previous one. Every click resets the timer, even
 * a dropped one, so taps at 1000, 1300 and 1700 ms let only the first through.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.os.SystemClock
import android.view.View

abstract class ThrottledClickListener : View.OnClickListener {
    private var lastClickTime: Long = 0

    abstract fun onSingleClick(v: View)

    override fun onClick(v: View) {
        val uptMs = SystemClock.uptimeMillis()
        val elapsed = uptMs - lastClickTime
        lastClickTime = uptMs
        if (elapsed <= 500) return
        onSingleClick(v)
    }
}
