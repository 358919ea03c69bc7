/*
 * Runs a libGDX live wallpaper: the service builds the GL configuration, calls ApiClient's
 * sendInstall and sendDirectives, and starts WheatScene, which draws a background, a sun, optional
 * clouds and four layers of wheat driven by WheatField animations. Every size change or flagged
 * preference change goes through the private resize(), which disposes everything and rebuilds. The
 * sun texture is queued on the AssetManager, bitmaps are decoded on a worker thread, and their
 * textures are made on the render thread through postRunnable. Frames show a loading sprite until
 * both the manager and the posted block are done. While the device is non-interactive, frames
 * sleep and music is paused.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import kotlin.math.sqrt

class LwLauncher : AndroidLiveWallpaperService()
{
    private lateinit var context: Context

    /**
     * The config turns off compass and accelerometer, asks for touch events on the wallpaper and
     * requests 8 bits per RGBA channel; context is stored before initialize because the scene's
     * create() and resize() read it.
     */
    override fun onCreateApplication() {
        super.onCreateApplication()
        val cfg = AndroidApplicationConfiguration()
        cfg.useCompass = false
        cfg.useAccelerometer = false
        cfg.getTouchEventsForLiveWallpaper = true
        cfg.r = 8
        cfg.g = 8
        cfg.b = 8
        cfg.a = 8
        context = applicationContext
        ApiClient(context).sendInstall()
        ApiClient(context).sendDirectives()
        initialize(WheatScene(), cfg)
    }

    /**
     * Acts as both the render loop and its own input processor; create() registers it with
     * Gdx.input.
     */
    inner class WheatScene : ApplicationAdapter(), InputProcessor {
        // ---- animations and state ----
        private lateinit var assetManager: AssetManager
        private var screenWidth = 0
        private var screenHeight = 0
        /**
         * Holds sqrt(width * height), not the true diagonal; for 1080x1920 that is sqrt(2073600) =
         * 1440, and portrait sprite heights are scaled from it.
         */
        private var diagonal = 0f
        private lateinit var wheatAnim: WheatField
        private lateinit var smallWheatAnim: WheatField
        private lateinit var gjetheAnim: WheatField
        private lateinit var bim3Anim: WheatField
        private lateinit var sun: Sprite
        private lateinit var clouds: CloudLayer
        private lateinit var batch: SpriteBatch
        private lateinit var touchState: TapToSettingsListener
        private lateinit var back: Sprite
        private lateinit var wheat: Sprite
        private lateinit var gjethe: Sprite
        private lateinit var bima: Sprite
        private lateinit var smallWheat: Sprite
        private lateinit var settings: WallpaperPrefs

        /**
         * Chooses in render() between isInteractive and the older isScreenOn check.
         */
        private var supportsInteractive = false
        private var paused = false
        private var powerManager: PowerManager? = null

        // custom loading
        private lateinit var loading: Sprite

            /**
             * Read again from the preferences on every rebuild; clouds is only constructed when
             * this is true, so every use of clouds is guarded by it.
             */
            private var cloudsEnabled=false

        // ---- music ----
        private lateinit var music: BackgroundMusic
        /**
         * Captured at rebuild time; touchUp forwards taps to touchState only while it is true.
         */
        private var musicOn = false

        /**
         * Becomes true in draw() once assets are done and updateAnimations has run;
         * disposeResources resets it so the loading sprite shows again after a rebuild.
         */
        private var loaded = false
        private var assetsReady = false // set true after textures/animations are created
        private var rebuilds = 0 // a loader that a later rebuild has overtaken makes no sprites
        /**
         * Evaluated while both sizes are still 0, so it starts true; resize() overwrites it before
         * use.
         */
        private var landscape = screenWidth >= screenHeight

        override fun create() {
            super.create()
            Gdx.input.inputProcessor = this

            touchState = TapToSettingsListener(context)
            // Calls the private no-argument resize(), not the framework resize(x, y), which is a
            // no-op here.
            resize()
        }

        private fun resize() {
            // A zero-height surface skips the whole rebuild, so the old resources stay in place
            // until a later frame sees a real size.
            if (Gdx.graphics.height == 0) return
            // dispose previous, then rebuild
            disposeResources()
            assetsReady = false
            screenHeight = Gdx.graphics.height
            screenWidth = Gdx.graphics.width
            diagonal = sqrt((screenWidth.toFloat() * screenHeight).toDouble()).toFloat()
            // rebuild assets + animations for the new size every time
            assetManager = AssetManager()
            settings=WallpaperPrefs.getInstance(context)
            // PowerManager.isInteractive exists from API 20 (KITKAT_WATCH); older devices fall
            // back to isScreenOn in render().
            supportsInteractive = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
            // Stored for render(), which decides whether to throttle frames from the power state.
            powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            batch = SpriteBatch()
            musicOn = settings.music().get()
            landscape = screenWidth >= screenHeight

            // Only queued here; the texture is fetched in updateAnimations after
            // assetManager.update() reports completion.
            loadTexture("sun.png")

            // load custom loading drawable
            val loadWidth = screenWidth * 0.5f
            val loadHeight = screenHeight * 0.15f
            // loadSpriteAt blocks on finishLoading, which also completes the queued sun texture;
            // on 1080x1920 the loading sprite is centred at (540, 960) with a width of 288 (0.15
            // of the height) and a height of 115.2.
            loading = loadSpriteAt("drawables/loading.png", loadWidth, screenHeight * 0.5f, loadHeight, loadHeight * 0.4f)

            music = BackgroundMusic(context)

            val sp=settings
            val speed = sp.speed().get()
            // Negated before it is passed to every WheatField.
            val heightFactor = -sp.heightFactor().get()
            if (landscape) {
                val ratio=screenWidth.toFloat()/screenHeight
                // Density is scaled by the aspect ratio; density 100 on 1920x1080 gives 177, and
                // the other layers get 20%, 15% and 15% of that, truncated to 35, 26 and 26.
                val densityCount = ((sp.density()).get()*ratio).toInt()
                wheatAnim = WheatField(1.2f * heightFactor * screenHeight, densityCount, speed)
                gjetheAnim = WheatField(0.95f * heightFactor * screenHeight, (densityCount*0.2f).toInt(), speed)
                bim3Anim = WheatField(0.4f * heightFactor * screenHeight, (densityCount*0.15f).toInt(), speed)
                smallWheatAnim = WheatField(heightFactor * 0.5f * screenHeight, (densityCount*0.15f).toInt(), speed)
            } else {
                // Portrait uses half the density setting, with layer sizes scaled from diagonal
                // instead of screen height.
                val densityCount = ((sp.density()).get()*0.5f).toInt()
                wheatAnim = WheatField(0.85f * heightFactor * 1.29f * diagonal, densityCount, speed)
                gjetheAnim = WheatField(1.00f * heightFactor * 1.29f * diagonal, (densityCount * 0.39f).toInt(), speed)
                bim3Anim = WheatField(0.5f * heightFactor * 1.29f * diagonal, (densityCount * 0.3f).toInt(), speed)
                smallWheatAnim = WheatField(heightFactor * 0.7f * 1.29f * diagonal, (densityCount * 0.22f).toInt(), speed)
            }
            cloudsEnabled=sp.clouds().get()
            if(cloudsEnabled)
                clouds = CloudLayer(assetManager)

            // Each rebuild takes a new number; the posted block compares it against rebuilds so
            // that a loader overtaken by a newer resize creates no sprites.
            val rebuild = ++rebuilds
            // Bitmap decoding runs off the render thread; only texture creation, which needs the
            // GL context, is posted back.
            val loadTask = Runnable {
                // load bitmaps
                val bitmapLoader = BitmapLoader()
                val backPix = bitmapLoader.loadBitmap(context,"back/0")
                val wheatPix=bitmapLoader.loadBitmap(context,"wheats/0")
                val smallWheatPix= bitmapLoader.loadBitmap(context,"wheats/1")
                val gjethePix= bitmapLoader.loadBitmap(context,"wheats/2")
                val bimaPix= bitmapLoader.loadBitmap(context,"wheats/3")

                // ensure GL operations run on render thread
                Gdx.app.postRunnable(Runnable {
                    // A stale loader exits here without setting assetsReady, so the newer
                    // rebuild's block is the one that finishes loading.
                    if (rebuild != rebuilds) return@Runnable
                    back = Sprite(bitmapLoader.toTexture(backPix))
                    back.setBounds(0f, 0f, screenWidth.toFloat(), screenHeight.toFloat())

                    if (landscape) {
                        // Landscape sprite heights are fractions of the screen height; portrait
                        // uses fractions of 1.29 * diagonal.
                        wheat = createSprite(wheatPix,bitmapLoader, 0f, 0f, 1.2f * screenHeight)
                        wheat.setOrigin(wheat.width * 0.5f, 0f)

                        smallWheat = createSprite(smallWheatPix,bitmapLoader, 0f, 0f, 0.5f * screenHeight)
                        smallWheat.setOrigin(smallWheat.width * 0.5f, 0f)

                        gjethe = createSprite(gjethePix,bitmapLoader, 0f, 0f, 0.7f * screenHeight)
                        gjethe.setOrigin(gjethe.width * 0.5f, 0f)

                        bima = createSprite(bimaPix,bitmapLoader, 0f, 0f, 0.7f * screenHeight)
                        bima.setOrigin(bima.width * 0.5f, 0f)
                    } else {
                        wheat = createSprite(wheatPix,bitmapLoader, 0f, 0f, 0.9f * 1.29f * diagonal)
                        wheat.setOrigin(wheat.width * 0.5f, 0f)

                        smallWheat = createSprite(smallWheatPix,bitmapLoader, 0f, 0f, 0.5f * 1.29f * diagonal)
                        smallWheat.setOrigin(smallWheat.width * 0.5f, 0f)

                        gjethe = createSprite(gjethePix,bitmapLoader, 0f, 0f, 0.7f * 1.29f * diagonal)
                        gjethe.setOrigin(gjethe.width * 0.5f, 0f)

                        bima = createSprite(bimaPix,bitmapLoader, 0f, 0f, 0.7f * 1.29f * diagonal)
                        bima.setOrigin(bima.width * 0.5f, 0f)
                    }



                    // Set last, after every sprite exists, because draw() treats this flag as
                    // permission to draw them.
                    assetsReady = true
                })
            }
            val t = Thread(loadTask)
            t.start()
            // Hands touchState a time one second after the rebuild.
            touchState.setTouchDownTime(SystemClock.uptimeMillis() + 1000)
            settings.setRebuildTime(SystemClock.uptimeMillis())
            // encourage GC between rebuilds
            System.gc()
        }

        /**
         * Sleeping 150 ms in place of drawing keeps the render loop from spinning while the screen
         * is off.
         */
        private fun throttleFrame() {
            paused = true
            try {
                Thread.sleep(150L)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        override fun render() {
            super.render()
            // throttle when the device is non-interactive/idle
            val pm = powerManager
            // A missing PowerManager counts as not paused; otherwise the API-level check picks the
            // property to read.
            paused = pm != null && if (supportsInteractive) {
                !pm.isInteractive
            } else {
                !pm.isScreenOn
            }
            // pause/resume music while the screen is off
            music.setPaused(paused)
            if (paused)
                throttleFrame()
            else
                draw()
        }

        /**
         * Draws a frame, rebuilding first if preferences changed or the surface size differs from
         * the stored one.
         */
        private fun draw() {
            paused = false
            // Re-apply settings if they were marked changed
            if (WallpaperPrefs.changed) {
                resize()
                // Cleared only after resize() returns, so the new settings are already applied.
                WallpaperPrefs.changed = false
            }

            // Detect size changes (mode rotate etc.)
            if (screenHeight != Gdx.graphics.height || screenWidth != Gdx.graphics.width) {
                resize()
            }

            Gdx.gl.glViewport(0, 0, screenWidth, screenHeight)
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
            // clear color and depth buffers
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)

            if (loaded) {
                batch.begin()
                // The full-screen background is drawn with blending off, then blending is turned
                // back on for the layers drawn over it, back to front.
                batch.disableBlending()
                back.draw(batch)
                batch.enableBlending()
                sun.draw(batch)
                if(cloudsEnabled)
                    clouds.drawClouds(batch)
                wheatAnim.draw(batch, wheat)
                smallWheatAnim.draw(batch, smallWheat)
                gjetheAnim.draw(batch, gjethe)
                bim3Anim.draw(batch, bima)
                batch.end()
                // Called on every loaded frame.
                music.play()
            } else {
                // Both the AssetManager queue (the sun) and the worker's sprites must be ready
                // before drawing switches from the loading sprite.
                if (assetManager.update() && assetsReady) {
                    loaded = true
                    updateAnimations()
                }
                // draw loading drawable while assets load
                batch.begin()
                loading.draw(batch)
                batch.end()
            }
        }

        /**
         * The sun and loading textures belong to assetManager and are freed with it; the four
         * wheat textures and the background were made outside it, so each is disposed by hand.
         */
        private fun disposeResources() {
            // safe-dispose textures and manager if they were created
            if (this::assetManager.isInitialized) {
                assetManager.dispose()
            }
            if (this::batch.isInitialized) batch.dispose()
            if (this::music.isInitialized) music.stop()
            if (this::wheat.isInitialized) wheat.texture.dispose()
            if (this::smallWheat.isInitialized) smallWheat.texture.dispose()
            if (this::gjethe.isInitialized) gjethe.texture.dispose()
            if (this::bima.isInitialized) bima.texture.dispose()
            if (this::back.isInitialized) back.texture.dispose()
            loaded = false
        }

        override fun dispose() {
            // full dispose
            disposeResources()
        }

        /**
         * In portrait at 1080x1920 (diagonal 1440), the sun is 1486.08 tall, centred at (540,
         * 576).
         */
        private fun updateAnimations() {
            sun = if(landscape)
                createSpriteAt("sun.png", screenWidth * 0.5f, screenHeight * 0.3f, diagonal * 1.548f)
            else
                createSpriteAt("sun.png", screenWidth * 0.5f, screenHeight * 0.3f, diagonal * 1.032f)
            gjetheAnim.resetPositions()
            wheatAnim.resetPositions()
            bim3Anim.resetPositions()
            smallWheatAnim.resetPositions()
            if(cloudsEnabled) clouds.reloadClouds()
        }
        // ---------------------------
        // Helpers
        // ---------------------------
        private fun loadTexture(filename: String) {
            val parameter = TextureLoader.TextureParameter()
            parameter.minFilter = Texture.TextureFilter.Linear
            parameter.magFilter = Texture.TextureFilter.Linear
            assetManager.load(filename, Texture::class.java, parameter)
        }

        private fun loadSpriteAt(filename: String, x: Float, y: Float, width: Float, height: Float): Sprite {
            val parameter = TextureLoader.TextureParameter()
            parameter.minFilter = Texture.TextureFilter.Linear
            parameter.magFilter = Texture.TextureFilter.Linear
            assetManager.load(filename, Texture::class.java, parameter)
            assetManager.finishLoading()
            val texture = assetManager.get(filename, Texture::class.java)
            val sprite = Sprite(texture)
            sprite.setBounds(x - width * 0.5f, y - height * 0.5f, width, height)
            return sprite
        }

        /**
         * Scales the bitmap's texture to the height given as width, keeping its aspect ratio, and
         * centres it on (x, y); a 200x400 texture with width 800 becomes 400x800 at (-200, -400).
         * A null bitmap throws.
         */
        private fun createSprite(obj: Bitmap?,manager: BitmapLoader, x: Float, y: Float, width: Float): Sprite {
            val sprite = Sprite(manager.toTexture(obj!!))
            sprite.setBounds(x - (sprite.width * width / sprite.height) * 0.5f, y - width * 0.5f, sprite.width * width / sprite.height, width)
            return sprite
        }

        /**
         * Same sizing as createSprite, but the texture must already be loaded in assetManager, or
         * get throws.
         */
        private fun createSpriteAt(filename: String, x: Float, y: Float, width: Float): Sprite {
            val texture = assetManager.get(filename, Texture::class.java)
            val sprite = Sprite(texture)
            sprite.setBounds(x - (sprite.width * width / sprite.height) * 0.5f, y - width * 0.5f, sprite.width * width / sprite.height, width)
            return sprite
        }

        // ---------------------------
        // Input / touch
        // ---------------------------
        override fun keyDown(keycode: Int): Boolean = false
        override fun keyTyped(character: Char): Boolean = false
        override fun mouseMoved(x: Int, y: Int): Boolean = false

        /**
         * Writes the touch-down point into the array that touchState returns, for later use by
         * onTouch.
         */
        override fun touchDown(x: Int, y: Int, pointer: Int, button: Int): Boolean {
            // keep track of touch start
            touchState.touchDownPosition()[0] = x
            touchState.touchDownPosition()[1] = y
            return false
        }

        /**
         * Returning false from every touch handler leaves the events unconsumed.
         */
        override fun touchUp(x: Int, y: Int, pointer: Int, button: Int): Boolean {
            if (musicOn) {
                touchState.onTouch(x, y, pointer)
            }
            return false
        }

        override fun touchDragged(x: Int, y: Int, pointer: Int): Boolean = false
        /**
         * Size changes are instead detected in draw() by comparing the stored size with
         * Gdx.graphics.
         */
        override fun resize(x: Int, y: Int) { /* no-op */ }
        override fun keyUp(keycode: Int): Boolean = false
        /**
         * The only handler that reports the event as consumed.
         */
        override fun scrolled(amountX: Float, amountY: Float): Boolean = true

        /**
         * Pausing is driven by the power state in render() rather than by these lifecycle calls.
         */
        override fun pause() {
        }

        override fun resume() {
        }
    }
}
