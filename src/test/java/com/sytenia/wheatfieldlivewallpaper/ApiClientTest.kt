/*
 * Checks ApiClient against a local CommandServer by pointing AppSettings.serverAddress at it.
 * Directives from a good answer are saved, an error answer or an unreachable address saves
 * nothing, and an install report posts the expected form. Volley's callbacks run only when the
 * test drains Robolectric's paused main looper.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.os.Looper
import com.sytenia.wheatfieldlivewallpaper.stubs.CommandServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = AppSettings.getInstance(app)
    private val server = CommandServer("""{"news": "Rain tomorrow"}""")

    @After
    fun stop() = server.close()

    // Volley answers on the main looper.
    private fun waitFor(ms: Int, done: () -> Boolean) {
        // Polls ms / 10 times, 10 ms apart, and gives up silently; the assertion that follows
        // reports any miss.
        repeat(ms / 10) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun directivesAreSaved() {
        settings.serverAddress = server.baseUrl
        ApiClient(app).sendDirectives()
        waitFor(5000) { settings.directives() != null }
        assertEquals("Rain tomorrow", JSONObject(settings.directives()!!).getString("news"))
    }

    @Test
    fun anErrorAnswerOrNoServerSavesNothing() {
        settings.serverAddress = server.baseUrl + "unknown/"
        ApiClient(app).sendDirectives()
        // Nothing is expected to listen on loopback port 1, so this request fails without an
        // answer.
        settings.serverAddress = "http://127.0.0.1:1/commands/"
        ApiClient(app).sendDirectives()
        waitFor(1500) { false }
        assertNull(settings.directives())
    }

    @Test
    fun installReportReachesTheServer() {
        settings.serverAddress = server.baseUrl
        ApiClient(app).sendInstall()
        waitFor(5000) { server.installs.isNotEmpty() }
        assertEquals(mapOf("dbName" to "installs", "table" to app.getString(R.string.personal)), server.installs.single())
    }
}
