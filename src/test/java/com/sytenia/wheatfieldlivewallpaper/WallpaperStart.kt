/*
 * Runs the wallpaper end to end in a WallpaperHost, with a CommandServer serving
 * stubs/directives.json. It prints what each frame draws until the scene replaces the loading
 * frame, then double-taps the middle and builds whatever activity that starts, printing its texts,
 * checkboxes and sliders. It ends by printing the install reports the server received and the
 * directives AppSettings saved. It asserts nothing.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import com.sytenia.wheatfieldlivewallpaper.stubs.CommandServer
import com.sytenia.wheatfieldlivewallpaper.stubs.WallpaperHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start, not a test: runs the wallpaper as the system would, on a surface of
 * -Dwidth by -Dheight (portrait 1080x1920 by default), then double-taps it.
 */
@RunWith(RobolectricTestRunner::class)
class WallpaperStart {
    @Test
    fun start() {
        CommandServer(File("stubs/directives.json").readText()).use { server ->
            val app = RuntimeEnvironment.getApplication()
            AppSettings.getInstance(app).serverAddress = server.baseUrl
            val host = WallpaperHost(Integer.getInteger("width", 1080), Integer.getInteger("height", 1920))
            var frame = 0
            do {
                val drawn = host.frame()
                println("frame ${++frame} drew (texture size, sprites): $drawn")
                Thread.sleep(10)
            } while (drawn.size < 2 && frame < 200)
            repeat(3) { println("frame ${++frame} drew (texture size, sprites): ${host.frame()}") }

            println("double tap at the middle of the screen")
            // The 1.5 s wait moves the taps past the time after a rebuild in which a double tap is
            // refused. The second tap follows the first by 100 ms.
            host.advance(1500)
            host.touch(host.width / 2f, host.height / 2f)
            host.advance(100)
            host.touch(host.width / 2f, host.height / 2f)
            val intent = shadowOf(app).nextStartedActivity
            println("the wallpaper started: ${intent?.component?.className}")
            if (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(screen, intent).setup().get()
                // The pause and the looper drain let the popup, readied on a background thread,
                // add its directives before the views are printed.
                Thread.sleep(200)
                shadowOf(android.os.Looper.getMainLooper()).idle()
                printViews(activity.window.decorView)
            }
            println("the command server received installs: ${server.installs}")
            println("directives saved: ${AppSettings.getInstance(app).directives()}")
        }
    }

    private fun printViews(view: View) {
        // CheckBox is tested before TextView because a CheckBox is a TextView; in the other order
        // its tick would never print.
        when (view) {
            is CheckBox -> println("  [${if (view.isChecked) "x" else " "}] ${view.text}")
            is TextView -> println("  ${view.text}")
            is SeekBar -> println("  slider at ${view.progress} of ${view.max}")
            is ViewGroup -> for (i in 0 until view.childCount) printViews(view.getChildAt(i))
        }
    }
}
