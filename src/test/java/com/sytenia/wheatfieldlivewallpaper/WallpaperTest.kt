/*
 * Runs the wallpaper in a WallpaperHost whose GlStandIn records, for each frame, every texture
 * size drawn and its sprite count. The tests check the scene through those lists: loading first,
 * then fixed textures, clouds and wheat in set sizes and counts. Other tests cover rebuilds,
 * screen-off pausing, music looping, music restarts and sound switching off on a playback failure,
 * clouds coming back, and when a double tap opens the settings.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.content.Context
import android.os.PowerManager
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.backends.android.AndroidMusic
import com.badlogic.gdx.backends.android.DefaultAndroidAudio
import com.sytenia.wheatfieldlivewallpaper.stubs.CommandServer
import com.sytenia.wheatfieldlivewallpaper.stubs.WallpaperHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = WallpaperPrefs.getInstance(app)
    private val server = CommandServer("{}")
    /**
     * Each pair is a texture size and a sprite count, as GlStandIn.drawn returns them; loading is
     * one 100x40 sprite.
     */
    private val loading = listOf("100x40" to 1)
    private val clouds = listOf("96x48", "90x45", "84x42", "78x39", "72x36")
    private val wheats = listOf("12x96", "10x80", "14x112", "8x64")

    @Before
    fun pointAtStandIn() {
        AppSettings.getInstance(app).serverAddress = server.baseUrl
        WallpaperPrefs.changed = false
        AppSettings.settingsChanged = false
    }

    @After
    fun stop() = server.close()

    /**
     * host() returns only once the scene is drawn, so each test starts past loading.
     */
    private fun host(width: Int = 1080, height: Int = 1920) = WallpaperHost(width, height).also { it.frameUntilScene() }

    private fun WallpaperHost.frameUntil(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            frame()
            Thread.sleep(10)
        }
        throw AssertionError("never happened")
    }

    @Suppress("UNCHECKED_CAST")
    private fun musics(): List<Music> = DefaultAndroidAudio::class.java.getDeclaredField("musics")
        .apply { isAccessible = true }.get(Gdx.audio).let { it as List<Music> }

    private fun music(): Music? = musics().lastOrNull()

    // Disposing releases the player; libGDX 1.11.0 leaves the music in the list.
    private fun Music.released() = AndroidMusic::class.java.getDeclaredField("player").apply { isAccessible = true }.get(this) == null

    @Test
    fun sceneShowsLoadingThenEveryLayerMovingEachFrame() {
        val host = WallpaperHost()
        assertEquals(loading, host.frame())
        val scene = host.frameUntilScene()
        // Portrait halves the density of 100: 50 stalks, then 39%, 22% and 30% of that.
        assertEquals(listOf("64x64" to 1, "48x48" to 1) + clouds.map { it to 1 } + wheats.zip(listOf(50, 11, 19, 15)), scene)
        // A different vertex hash on the next frame shows that sprites moved, while the last four
        // draws stay the wheat textures.
        val before = host.gl.vertexHash()
        val next = host.frame()
        assertEquals(wheats, next.map { it.first }.takeLast(4))
        assertNotEquals(before, host.gl.vertexHash())
    }

    @Test
    fun changedSettingsOrNewSizeRebuildTheScene() {
        val host = host()
        // After a density change, the very next frame draws loading and clears the flag.
        prefs.density().set(40)
        WallpaperPrefs.changed = true
        assertEquals(loading, host.frame())
        assertFalse(WallpaperPrefs.changed)
        // Portrait halves 40 to 20 stalks, with 4, 7 and 6 for the other wheat textures.
        assertEquals(listOf(20, 4, 7, 6), host.frameUntilScene().takeLast(4).map { it.second })

        host.resize(1920, 1080)
        assertEquals(loading, host.frame())
        // Landscape scales the density by the aspect ratio: 40 * 1.78 gives 71, then 20%, 15%, 15%.
        assertEquals(wheats.zip(listOf(71, 10, 14, 10)), host.frameUntilScene().takeLast(4))
    }

    @Test
    fun screenOffPausesMusicAndDrawing() {
        val host = host()
        host.frameUntil { music()?.isPlaying == true }
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // With the device non-interactive a frame draws nothing and the music is paused. Turning
        // it back on resumes both on the next frame.
        power.setIsInteractive(false)
        assertTrue(host.frame().isEmpty())
        assertFalse(music()!!.isPlaying)
        power.setIsInteractive(true)
        assertTrue(host.frame().size > 1)
        assertTrue(music()!!.isPlaying)
    }

    @Test
    fun musicLoopsAndAFileThatCannotPlayTurnsSoundOff() {
        val host = host()
        host.frameUntil { music()?.isPlaying == true }
        assertTrue(music()!!.isLooping)
        // A restart on the re-read music setting, and the rebuild below, release the music they replace.
        val first = music()!!
        // settingsChanged makes the music reload from the sound setting as a new Music, and the
        // first one must then be released.
        AppSettings.settingsChanged = true
        host.frameUntil { music() !== first && music()!!.isPlaying }
        assertTrue(first.released())

        // From here the shadow MediaPlayer gives no media info, so playback fails. The rebuild
        // from the speed change then switches the shared music key off, which both settings
        // classes read.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        prefs.speed().set(0.0005f)
        WallpaperPrefs.changed = true
        host.frameUntil { !AppSettings.getInstance(app).soundPref.enabled }
        assertFalse(prefs.music().get())
        assertTrue(musics().all { it.released() })
    }

    @Test
    fun cloudsComeBackAfterAWaitAndStayOffWhenSwitchedOff() {
        val host = host()
        // The last cloud starts past the right edge, so it waits 3 to 7 s before it comes back.
        assertEquals(clouds.take(4), host.frame().map { it.first }.filter { it in clouds })
        host.advance(7000)
        repeat(2) { host.frame() }
        assertTrue(clouds.last() in host.frame().map { it.first })

        // With clouds off, the rebuilt scene draws only the 64x64 and 48x48 textures and the
        // wheat.
        prefs.clouds().set(false)
        WallpaperPrefs.changed = true
        assertEquals(listOf("64x64", "48x48") + wheats, host.frameUntilScene().map { it.first })
    }

    @Test
    fun doubleTapOpensSettingsOnlyWhenAllowed() {
        val host = host()
        val x = host.width / 2f
        val y = host.height / 2f
        fun doubleTap(dx: Float = 0f) {
            host.touch(x, y)
            host.advance(100)
            host.touch(x, y, dx)
        }
        doubleTap()
        assertNull("within a second of the rebuild", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // After 1.5 s, a second tap 6% of the width away is refused, and after 300 ms more a tap
        // 4% away is accepted.
        host.advance(1500)
        doubleTap(0.06f * host.width)
        assertNull("moved more than 5%", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        host.advance(300)
        doubleTap(0.04f * host.width)
        assertEquals(Settings28::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        // Opening the settings sets the lock, and while the lock holds, further double taps start
        // nothing.
        assertTrue(prefs.isLocked())
        host.advance(1500)
        doubleTap()
        assertNull("while locked", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
