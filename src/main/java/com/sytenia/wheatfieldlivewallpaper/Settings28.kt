/*
 * Settings activity used from API level 26 upward. Its root layout fills the window instead of
 * being sized from the display metrics. Otherwise the build cycle is the same as in Settings.
 * onCreate and onConfigurationChanged call setupLayout. setupLayout clears the state and builds
 * the header, scroll view and content. It then replaces the popup and calls
 * prefs.setEnabled(false). Teardown always dismisses the popup before removing the views, so no
 * popup outlives the layout it was attached to.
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

class Settings28 : Activity() {
    private var rootLayout: RelativeLayout? = null
    private var popup: Popup? = null
    
    private lateinit var prefs: WallpaperPrefs
    private lateinit var help: SettingsHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = WallpaperPrefs.getInstance(applicationContext)
        
        help = SettingsHelper(this)
        rootLayout = RelativeLayout(this).apply {
            // Here the root simply matches its parent, so there are no display-metric fields and
            // no scaling step.
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.parseColor("#fafafa"))
        }
        setContentView(rootLayout)
        setupLayout()
    }

    /**
     * When the configuration changes, the whole view tree is thrown away and rebuilt, so the
     * content and popup take the new configuration.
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
        rootLayout = null
        super.onDestroy()
    }

    private fun setupLayout() {
        // help is reset before the content builder uses it again, so each rebuild starts from a
        // fresh helper state.
        help.reset()

        val header = TitleBarBuilder(this).createHeader(rootLayout!!, "Settings") { finish() }

        val scrollView = ScrollView(this).apply {
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
            // The scroll view is placed below the header by its id, so the header must be added
            // before this rule is used.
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

        popup?.dismiss()
        popup = null

        // The popup is created empty and is only attached to the container when its second
        // callback runs on the UI thread.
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

        prefs.setEnabled(false)
    }
}
