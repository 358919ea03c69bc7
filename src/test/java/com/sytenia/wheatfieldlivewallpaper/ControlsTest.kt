/*
 * Checks two views by their effects. SpinnerView's drawing is captured by a Canvas subclass that
 * records calls instead of painting. ThrottledClickListener's dropping of quick repeat clicks is
 * timed by advancing Robolectric's main-looper clock.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    private val app = RuntimeEnvironment.getApplication()

    private class RecordingCanvas : Canvas() {
        // Each record holds the call's arguments and the paint color, so a whole call compares
        // with one listOf.
        val arcs = mutableListOf<List<Any>>()
        val circles = mutableListOf<List<Any>>()

        override fun drawArc(oval: RectF, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
            arcs += listOf(startAngle, sweepAngle, useCenter, paint.color)
        }

        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            circles += listOf(cx, cy, radius, paint.color)
        }
    }

    @Test
    fun spinnerGrowsToACircleThenShrinksOnlyOnceLaidOut() {
        val spinner = SpinnerView(app).apply {
            color = "#ff0000"
            barWidth = 10f
            applyPaint()
        }
        val canvas = RecordingCanvas()
        spinner.draw(canvas)
        // Before layout the view has no size, so a draw paints nothing and schedules no further
        // frame.
        assertTrue(canvas.arcs.isEmpty())
        assertFalse(shadowOf(spinner).wasInvalidated())

        spinner.layout(0, 0, 100, 80)
        // Across frames the start angle advances by 2 and the sweep grows by 3: 2,3 at index 0 and
        // 240,360 at index 119. After that the sweep shrinks, giving 244,357 at index 120.
        repeat(121) { spinner.draw(canvas) }
        assertEquals(listOf(2f, 3f, true, Color.RED), canvas.arcs[0])
        // The white circle is centred in the 100x80 layout, at (50, 40).
        assertEquals(listOf(50f, 40f, 30f, Color.WHITE), canvas.circles[0])
        assertEquals(listOf(240f, 360f, true, Color.RED), canvas.arcs[119])
        assertEquals(listOf(244f, 357f, true, Color.RED), canvas.arcs[120])
        assertTrue(shadowOf(spinner).wasInvalidated())
    }

    @Test
    fun clicksWithin500msOfTheLastAreDropped() {
        var clicks = 0
        val listener = object : ThrottledClickListener() {
            override fun onSingleClick(v: View) {
                clicks++
            }
        }
        val view = View(app)
        fun clickAfter(ms: Long) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            listener.onClick(view)
        }
        // The click 400 ms after the first is dropped. The click 600 ms after that one passes,
        // which is 1000 ms after the first.
        clickAfter(1000)
        clickAfter(400)
        assertEquals(1, clicks)
        clickAfter(600)
        assertEquals(2, clicks)
    }
}
