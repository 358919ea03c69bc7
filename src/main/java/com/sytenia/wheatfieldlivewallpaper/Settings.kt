/*
 * Full-screen settings activity, used when the app runs on API levels below 26 (chosen in
 * TapToSettingsListener). Its root is sized by hand from the display metrics. onCreate and
 * onConfigurationChanged both end in setupLayout. setupLayout rebuilds the header, a scroll view
 * and the settings content from scratch, and then creates a Popup whose callback attaches it to
 * the new content. Any old popup is dismissed and the views are cleared first, so only one layout
 * and one popup exist at a time. Each build also calls prefs.setEnabled(false).
 */
package com.sytenia.wheatfieldlivewallpaper

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.ScrollView

class Settings : Activity() {
    private var rootLayout: RelativeLayout? = null
    private var popup: Popup? = null
    private var screenWidth = 0f
    private var screenHeight = 0f

    private lateinit var prefs: WallpaperPrefs
    private lateinit var help: SettingsHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = WallpaperPrefs.getInstance(applicationContext)
        
        help = SettingsHelper(this)
        rootLayout = RelativeLayout(this)
        rootLayout!!.setBackgroundColor(Color.parseColor("#fafafa"))
        setContentView(rootLayout)

        setupLayout()
    }

    /**
     * Rebuilding here rereads displayMetrics, so the sizes follow the new orientation without the
     * activity being recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        rootLayout?.let {
            popup?.dismiss()
            popup = null
            it.removeAllViews()
        }
        setupLayout()
    }

    override fun onDestroy() {
        rootLayout?.let {
            popup?.dismiss()
            popup = null
            it.removeAllViews()
        }
        // Setting rootLayout to null makes any later let-blocks skip their work.
        rootLayout = null
        super.onDestroy()
    }

    private fun setupLayout() {
        // These are read on every build, because scaleDp and the width choice below depend on the
        // current orientation.
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        help.reset()

        // This relies on the layout params that setContentView attached to rootLayout; they are
        // changed in place and then reassigned so the change takes effect.
        val params = rootLayout!!.layoutParams
        // In portrait the width is 90% of the screen; in landscape it is a fixed scaled size, the
        // same as the height.
        if (screenWidth <= screenHeight) {
            params.width = (screenWidth * 0.9f).toInt()
        } else {
            params.width = scaleDp(600f).toInt()
        }
        params.height = scaleDp(600f).toInt()
        rootLayout?.layoutParams = params

        val header = TitleBarBuilder(this).createHeader(rootLayout!!, "Settings") { finish() }

        val scrollView = ScrollView(this).apply {
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
            val params = RelativeLayout.LayoutParams(help.dimension(), help.dimension())
            params.addRule(RelativeLayout.BELOW, header.id)
            layoutParams = params
        }
        rootLayout?.addView(scrollView)

        val container = RelativeLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            id = View.generateViewId()
        }
        scrollView.addView(container)

        SettingsContentBuilder().build(container, help, this)

        // Dismissing any earlier popup before replacing it means its callback finds a different
        // popup or a detached scroll view.
        popup?.dismiss()
        popup = null

        popup = Popup(this, false, { }, {
            runOnUiThread {
                val currentPopup = popup ?: return@runOnUiThread
                // After a rebuild, popup is the new layout's; this callback's layout is no longer shown.
                if (scrollView.parent == null) return@runOnUiThread
                currentPopup.bind(help.contentItems())
                container.addView(currentPopup.view())
                currentPopup.show()
            }
        }, { })

        // Each time the settings screen is built this resets the flag that TapToSettingsListener
        // sets to true after launching the screen.
        prefs.setEnabled(false)
    }

    // Scales a size by screen height, shrinking it on very tall aspect ratios.
    private fun scaleDp(dp: Float): Float {
        // For 1080x1920 the ratio is 1.78, giving 0.875 * 1920 = 1680 px for 600. For 1080x2400
        // the ratio is 2.22, so 2100 is multiplied by about 0.83, giving about 1751 px.
        return if (screenHeight / screenWidth <= 2.056f) {
            0.001458333f * dp * screenHeight
        } else {
            0.001458333f * dp * screenHeight * (3.056f - screenHeight / screenWidth)
        }
    }
}
