// Stand-in for the Android system and its GL thread, run under Robolectric: it binds LwLauncher,
// gives its engine a surface, has GlStandIn take the GPU's place and draws frames on request.
package com.sytenia.wheatfieldlivewallpaper.stubs

import android.graphics.PixelFormat
import android.os.Looper
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.WindowManager
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService
import com.sytenia.wheatfieldlivewallpaper.LwLauncher
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

class WallpaperHost(var width: Int = 1080, var height: Int = 1920) {
    val gl = GlStandIn()
    val engine: AndroidLiveWallpaperService.AndroidWallpaperEngine
    private val graphics: AndroidGraphics

    init {
        // The device's media framework plays sound.mp3: Robolectric needs to be told its length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val service = Robolectric.buildService(LwLauncher::class.java).create().get()
        engine = service.onCreateEngine() as AndroidLiveWallpaperService.AndroidWallpaperEngine
        engine.onCreate(engine.surfaceHolder)
        engine.onSurfaceCreated(engine.surfaceHolder)
        engine.onSurfaceChanged(engine.surfaceHolder, PixelFormat.RGBA_8888, width, height)
        engine.onVisibilityChanged(true)
        idle()
        graphics = Gdx.graphics as AndroidGraphics
        graphics.setGL20(gl.gl20)
        graphics.onSurfaceCreated(gl.gl10, null)
        graphics.onSurfaceChanged(gl.gl10, width, height)
    }

    /** Draws one frame; answers the size of each texture drawn and how many sprites used it. */
    fun frame(): List<Pair<String, Int>> {
        gl.reset()
        graphics.onDrawFrame(gl.gl10)
        idle()
        return gl.drawn()
    }

    /** Draws frames until one shows more than the loading image, at most max of them. */
    fun frameUntilScene(max: Int = 500): List<Pair<String, Int>> {
        repeat(max) {
            val drawn = frame()
            if (drawn.size > 1) return drawn
            Thread.sleep(10)
        }
        throw AssertionError("the scene never appeared")
    }

    fun resize(newWidth: Int, newHeight: Int) {
        width = newWidth
        height = newHeight
        engine.onSurfaceChanged(engine.surfaceHolder, PixelFormat.RGBA_8888, width, height)
        graphics.onSurfaceChanged(gl.gl10, width, height)
    }

    /**
     * A finger put down at (x, y) and lifted at (x + dx, y), handed to the engine only if it asked
     * for touches; the frame after passes it on.
     */
    fun touch(x: Float, y: Float, dx: Float = 0f) {
        val flags = WallpaperService.Engine::class.java.getDeclaredField("mWindowFlags")
            .apply { isAccessible = true }.getInt(engine)
        if (flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0) {
            val now = SystemClock.uptimeMillis()
            engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
            engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + dx, y, 0))
        }
        frame()
    }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
