/*
 * Drives Settings28 and Settings through Robolectric. Each screen is started with the lock set,
 * clears the lock, shows the "Settings" title first and lists the saved directives in its popup.
 * Each also saves a checkbox change and a slider change with both flags raised, and finishes on
 * its close image. Two rotation tests check that the layout is rebuilt once, fits the landscape
 * height and shows the directives once. @Before clears the static flags that the assertions read.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = WallpaperPrefs.getInstance(app)

    @Before
    fun reset() {
        WallpaperPrefs.changed = false
        AppSettings.settingsChanged = false
    }

    // Started as TapToSettingsListener starts it, after it set the lock.
    private fun <T : Activity> start(screen: Class<T>): ActivityController<T> {
        prefs.setEnabled(true)
        val intent = Intent(app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return Robolectric.buildActivity(screen, intent).setup()
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    // The popup is readied off the UI thread.
    private fun Activity.waitForText(text: String) {
        // Polls up to 100 times, 10 ms apart, which is about a second. Each poll drains the main
        // looper so that posted UI work runs before the texts are read.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (text in texts()) return
            Thread.sleep(10)
        }
        throw AssertionError("$text never shown")
    }

    private fun settingsScreenWorks(screen: Class<out Activity>) {
        // Saved before the start so the popup has two items to show.
        AppSettings.getInstance(app).saveDirectives("""{"news": "Rain tomorrow", "tip": "Tap twice"}""")
        val activity = start(screen).get()
        assertFalse(prefs.isLocked())
        assertEquals("Settings", activity.texts().first())
        activity.waitForText("Rain tomorrow")
        assertTrue("Tap twice" in activity.texts())

        val all = views(activity.window.decorView)
        all.filterIsInstance<CheckBox>().first { it.text == "Clouds" }.performClick()
        assertFalse(prefs.clouds().get())
        assertTrue(WallpaperPrefs.changed && AppSettings.settingsChanged)
        // The sliders are speed, density and height, in that order; density runs from 10 in tens.
        all.filterIsInstance<SeekBar>()[1].progress = 5
        assertEquals(60, prefs.density().get())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        all.filterIsInstance<ImageView>().first().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settings28SavesSettingsShowsDirectivesAndCloses() = settingsScreenWorks(Settings28::class.java)

    @Test
    fun settingsSavesSettingsShowsDirectivesAndCloses() = settingsScreenWorks(Settings::class.java)

    @Test
    fun rotationRebuildsTheLayoutOnce() {
        val controller = start(Settings28::class.java)
        val activity = controller.get()
        // Kept to show that the rotation replaced this title view rather than reusing it.
        val oldTitle = views(activity.window.decorView).filterIsInstance<TextView>().first()
        val landscape = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        controller.configurationChange(landscape)
        // The same activity lays itself out anew, with one title bar.
        assertSame(activity, controller.get())
        assertFalse(oldTitle in views(activity.window.decorView))
        val texts = activity.texts()
        // A count of one for both the title and a setting label means the old views were removed,
        // not duplicated.
        assertEquals(1, texts.count { it == "Settings" })
        assertEquals(1, texts.count { it == "Clouds" })
    }

    @Test
    fun settingsFitsTheRotatedScreenAndShowsTheDirectivesOnce() {
        AppSettings.getInstance(app).saveDirectives("""{"news": "Rain tomorrow"}""")
        val controller = start(Settings::class.java)
        val activity = controller.get()
        // Switching the qualifiers to landscape changes the display metrics before
        // configurationChange delivers the change.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The root view's height is compared with the new landscape screen height.
        assertTrue(root.layoutParams.height < activity.resources.displayMetrics.heightPixels)
        // The landscape layout's directives callback is posted now; another rebuild comes before it runs.
        Thread.sleep(100)
        // A second rebuild while the first popup's callback is pending; the count below checks
        // that only one set of directives appears.
        activity.onConfigurationChanged(activity.resources.configuration)
        activity.waitForText("Rain tomorrow")
        // Runs any remaining posted work before counting, so a late duplicate would show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, activity.texts().count { it == "Rain tomorrow" })
    }
}
