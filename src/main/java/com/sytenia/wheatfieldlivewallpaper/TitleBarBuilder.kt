/*
 * Builds a colored title bar holding a back arrow and a title, sized from the screen height rather
 * than density. createHeader makes a RelativeLayout 45 units high, puts the arrow at its start and
 * the text after it, attaches the bar to the given layout and returns it. Every size goes through
 * scaleDp and is applied as raw pixels.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide

class TitleBarBuilder(private val context: Context) {
    private val screenHeight: Float = context.resources.displayMetrics.heightPixels.toFloat()
    private val screenWidth: Float = context.resources.displayMetrics.widthPixels.toFloat()
    private val isMarshmallowOrLater: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @SuppressLint("NewApi")
    fun createHeader(rl: RelativeLayout, title: String, backClick: () -> Unit): RelativeLayout {
        val pt = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleDp(45f).toInt()).apply {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
            addRule(RelativeLayout.CENTER_HORIZONTAL)
        }
        return RelativeLayout(context).apply {
            setBackgroundColor(Color.parseColor("#2d9cb4"))
            layoutParams = pt
            // The caller can position other views in rl against this generated id.
            id = View.generateViewId()

            val pb = RelativeLayout.LayoutParams(
                scaleDp(46.25f).toInt(), scaleDp(37f).toInt()
            ).apply {
                leftMargin = scaleDp(3f).toInt()
                addRule(RelativeLayout.ALIGN_PARENT_START)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            val backButton = ImageView(context).apply {
                layoutParams = pb
                // The title's END_OF rule below relies on this generated id.
                id = View.generateViewId()
                // View.setForeground exists only from Android M onward, so the ripple is added
                // only there.
                if (isMarshmallowOrLater) {
                    foreground = context.resources.getDrawable(R.drawable.ripple_gray, context.theme)
                }
                // Taps within 500 ms of the previous one do not call backClick again.
                setOnClickListener(object : ThrottledClickListener() {
                    override fun onSingleClick(v: View) {
                        backClick()
                    }
                })
                // Glide loads the arrow asynchronously from the app's assets folder.
                Glide.with(context)
                    .load("file:///android_asset/drawables/backarrow.png")
                    .into(this)
            }

            val pf = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.END_OF, backButton.id)
                addRule(RelativeLayout.CENTER_VERTICAL)
                marginStart = scaleDp(15f).toInt()
            }
            val titleText = TextView(context).apply {
                layoutParams = pf
                id = View.generateViewId()
                styleText(this, scaleDp(22f), Color.parseColor("#ffffff"), title)
            }

            addView(backButton)
            addView(titleText)
            // The bar is already a child of rl when it is returned, so the caller must not add it
            // again.
            rl.addView(this)
        }
    }

    /**
     * Scales with screen height up to a height/width ratio of 2.056. Past that it shrinks by
     * (3.056 - ratio), which equals 1 at 2.056, so there is no jump. On 1920x1080 (ratio 1.78),
     * scaleDp(45) = 45 * 0.001458333 * 1920 = 126 px. On 2400x1080 (ratio 2.22), the extra factor
     * is 0.83.
     */
    private fun scaleDp(d: Float): Float {
        return when {
            screenHeight / screenWidth <= 2.056f -> d * 0.001458333f * screenHeight
            else -> d * 0.001458333f * screenHeight * (3.056f - screenHeight / screenWidth)
        }
    }

    private fun styleText(tv: TextView, sp: Float, c: Int, txt: String) {
        tv.apply {
            // The size is set in pixels because sp already comes from scaleDp.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sp)
            text = txt
            isAllCaps = false
            setTextColor(c)
            gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
    }
}
