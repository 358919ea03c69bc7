/*
 * Supplies the settings screen's scaled sizes and its directive texts. reset() must run before
 * scaleDp(), because both screen fields start at 0 and 0 / 0 makes every size NaN.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.app.Activity
import android.view.ViewGroup
import org.json.JSONObject

class SettingsHelper(private val activity: Activity) {
    private var screenWidth = 0f
    private var screenHeight = 0f

    /** Re-reads the screen metrics, which a rotation swaps. */
    fun reset() {
        screenHeight = activity.resources.displayMetrics.heightPixels.toFloat()
        screenWidth = activity.resources.displayMetrics.widthPixels.toFloat()
    }

    /** The scroll view fills the space under the title bar. */
    fun dimension(): Int = ViewGroup.LayoutParams.MATCH_PARENT

    /** One item for each entry of the directives that ApiClient saved; none when nothing was saved. */
    fun contentItems(): List<String> {
        val saved = AppSettings.getInstance(activity).directives() ?: return emptyList()
        val directives = JSONObject(saved)
        // Each key's value becomes one item. A saved string that is not a JSON object throws
        // JSONException.
        return directives.keys().asSequence().map { directives.optString(it) }.toList()
    }

    // Scales a size by screen height, the way TitleBarBuilder scales its own.
    fun scaleDp(dp: Float): Float {
        // Up to an aspect of 2.056 a size is proportional to height: 15 on a 1920-high screen
        // gives 0.001458333 * 15 * 1920 = 42 px. Taller screens are scaled by 3.056 minus the
        // aspect.
        return if (screenHeight / screenWidth <= 2.056f) {
            0.001458333f * dp * screenHeight
        } else {
            0.001458333f * dp * screenHeight * (3.056f - screenHeight / screenWidth)
        }
    }
}
