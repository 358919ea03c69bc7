/*
 * Indeterminate progress ring that draws itself and then immediately calls invalidate, so it
 * animates on every frame while it has a width. The arc is drawn as a filled wedge with a white
 * circle on top, which leaves a ring barWidth thick. The colour fields are only applied to the
 * paints when applyPaint is called.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

class SpinnerView(context: Context) : View(context) {
    private var radius: Float = 0f
    private var innerRadius: Float = 0f
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var lastWidth: Int = 0
    
    private val fillPaint = Paint()
    private val whitePaint = Paint()
    private var arcRect = RectF()
    
    private var startAngle = 0
    private var sweepAngle = 0
    private var phase = 0

    var color: String = "#ffffff"
    var barWidth: Float = 5f

    /**
     * Call this after setting color; until then fillPaint keeps its default colour.
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse.
     */
    fun applyPaint() {
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
        fillPaint.color = Color.parseColor(color)
        
        whitePaint.style = Paint.Style.FILL
        whitePaint.isAntiAlias = true
        whitePaint.color = Color.WHITE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // The geometry is recomputed only when the width changes, because lastWidth is the only
        // thing checked. The radius fits the smaller half-dimension.
        if (lastWidth != getWidth()) {
            lastWidth = getWidth()
            centerX = getWidth() * 0.5f
            centerY = getHeight() * 0.5f
            radius = min(centerX, centerY)
            innerRadius = radius - barWidth
            arcRect = RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
        }
        
        // While the width is zero, nothing is drawn and no redraw is requested.
        if (lastWidth != 0) {
            // Phase 0 grows the arc to a full circle, phase 1 shrinks it back.
            when (phase) {
                // Starting from 0, 120 frames of +3 reach 360 and switch to phase 1. Then 120
                // frames of -3 return to 0. The start angle moves 2 degrees per frame while the
                // arc grows and 4 degrees per frame while it shrinks.
                0 -> {
                    startAngle = (startAngle + 2) % 360
                    sweepAngle += 3
                    if (sweepAngle % 360f == 0f) {
                        phase++
                    }
                }
                1 -> {
                    startAngle = (startAngle + 4) % 360
                    sweepAngle -= 3
                    if (sweepAngle % 360f == 0f) {
                        phase--
                    }
                }
            }
            
            canvas.drawArc(arcRect, startAngle.toFloat(), sweepAngle.toFloat(), true, fillPaint)
            canvas.drawCircle(centerX, centerY, innerRadius, whitePaint)
            invalidate()
        }
    }
}
