/*
 * Builds a vertical box of text rows plus a Close button, which stays GONE until show(). The
 * caller adds view() to a layout, calls bind() with the items and then show(). After dismiss(),
 * which runs from the button or from the caller, show() does nothing.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * A box over the settings that lists the content items, with a button that closes it.
 * showWhenEmpty: whether show() shows it with no items. onReady runs off the UI thread.
 */
class Popup(
    private val activity: Activity,
    private val showWhenEmpty: Boolean,
    private val onShow: () -> Unit,
    onReady: () -> Unit,
    private val onClose: () -> Unit
) {
    /**
     * Volatile because the onReady thread reads it.
     */
    @Volatile
    private var dismissed = false
    private var items: List<String> = emptyList()
    private val box = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.parseColor("#e0f2f6"))
        setPadding(30, 30, 30, 30)
        layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        visibility = View.GONE
    }

    init {
        // onReady runs on a new background thread, so it must not touch views directly. The
        // dismissed check only skips it when the dismissal comes before this thread reaches the
        // check.
        Thread { if (!dismissed) onReady() }.start()
    }

    fun bind(items: List<String>) {
        this.items = items
        box.removeAllViews()
        for (item in items) {
            box.addView(TextView(activity).apply {
                text = item
                setTextColor(Color.BLACK)
            })
        }
        box.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener {
                dismiss()
                onClose()
            }
        })
    }

    fun view(): View = box

    fun show() {
        if (dismissed || (items.isEmpty() && !showWhenEmpty)) return
        box.visibility = View.VISIBLE
        onShow()
    }

    fun dismiss() {
        dismissed = true
        (box.parent as? ViewGroup)?.removeView(box)
    }
}
