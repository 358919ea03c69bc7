/*
 * Animates five cloud sprites that drift left to right across the upper middle of the screen and
 * then reappear after a random pause. The constructor only queues the cloud textures on the shared
 * AssetManager. reloadClouds must run once those textures have finished loading and before the
 * first drawClouds call, because clouds is lateinit and every cloud starts in the drifting state.
 * After that, drawClouds is called once per frame inside an open SpriteBatch. It moves each cloud
 * through its own small state machine using the per-cloud arrays, which are all indexed by cloud
 * number.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.os.SystemClock
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import kotlin.math.sqrt
import kotlin.random.Random

class CloudLayer(
    private val assetManager: AssetManager
) {
    private val screenWidth = Gdx.graphics.width
    private val screenHeight = Gdx.graphics.height
    /**
     * This is the square root of the screen area, not the true diagonal; for 1080x1920 it is 1440.
     * Cloud sizes and speeds scale with it.
     */
    private val diagonal = sqrt((screenWidth * screenHeight).toFloat())
    private val random = Random

    private val cloudCount = 5
    private val cloudScales = floatArrayOf(0.18f, 0.13f, 0.1f, 0.16f, 0.06f)
    private val cloudStates = IntArray(cloudCount) { 3 }
    /**
     * Spreads the starting clouds over twice the screen width: for a width of 1000, cloud 0 starts
     * at -500, cloud 1 at -100 and cloud 4 at 1100, already past the right edge.
     */
    private val cloudX = FloatArray(cloudCount) { index -> screenWidth * -0.5f + screenWidth * 2.0f * index / cloudCount }
    private val cloudY = FloatArray(cloudCount) { screenHeight * (random.nextFloat() * 0.15f + 0.45f) }
    /**
     * Speed is in pixels per frame, between 0.0002 and 0.0005 of diagonal; at 1440 that is about
     * 0.29 to 0.72 px per frame.
     */
    private val cloudSpeeds = FloatArray(cloudCount) { diagonal * (random.nextFloat() * 0.0003f + 0.0002f) }
    private val cloudWidths = FloatArray(cloudCount)
    /**
     * Uptime in milliseconds after which a waiting cloud may respawn.
     */
    private val cloudTimers = LongArray(cloudCount)
    private lateinit var clouds: Array<Sprite>

    init {
        for (i in 0 until cloudCount) {
            loadCloud("clouds/$i.png")
        }
    }

    /**
     * Call this whenever the textures are (re)loaded; it rebuilds every sprite and caches its
     * width so state 2 can place the cloud just off the left edge.
     */
    fun reloadClouds() {
        clouds = Array(cloudCount) { i ->
            createCloudSprite("clouds/$i.png", 0f, 0f, cloudScales[i] * 1.4f * diagonal)
        }
        for (i in 0 until cloudCount) {
            cloudWidths[i] = clouds[i].width
        }
    }

    fun drawClouds(batch: SpriteBatch) {
        val currentTime = android.os.SystemClock.uptimeMillis()

        // States: 0 schedule first start, 1 wait, 2 respawn at the left edge, 3 drift right.
        for (i in 0 until cloudCount) {
            when (cloudStates[i]) {
                0 -> {
                    cloudTimers[i] = currentTime + i * 13000
                    cloudStates[i]++
                }
                1 -> {
                    if (currentTime > cloudTimers[i]) {
                        cloudStates[i]++
                    }
                }
                2 -> {
                    // Starting a full sprite width to the left makes the cloud slide in rather
                    // than pop into view.
                    cloudX[i] = -cloudWidths[i]
                    cloudY[i] = screenHeight * (random.nextFloat() * 0.15f + 0.45f)
                    cloudSpeeds[i] = diagonal * (random.nextFloat() * 0.0003f + 0.0002f)
                    cloudStates[i]++
                }
                3 -> {
                    cloudX[i] += cloudSpeeds[i]
                    if (cloudX[i] > screenWidth) {
                        // The pause before respawning is 3000 to 6999 ms, because nextInt(4000)
                        // returns 0 to 3999.
                        cloudTimers[i] = currentTime + 3000 + random.nextInt(4000)
                        cloudStates[i] = 1
                    }
                    clouds[i].setPosition(cloudX[i], cloudY[i])
                    clouds[i].draw(batch)
                }
            }
        }
    }

    private fun loadCloud(path: String) {
        assetManager.load(path, Texture::class.java, TextureLoader.TextureParameter().apply {
            minFilter = Texture.TextureFilter.Linear
            magFilter = Texture.TextureFilter.Linear
        })
    }

    /**
     * The sprite's height becomes size, and its width keeps the texture's aspect ratio, since
     * width and height still hold the texture's own dimensions at this point. For example, 0.18 *
     * 1.4 * 1440 gives a height of about 363 px. The x and y set here are overwritten by
     * setPosition before drawing.
     */
    private fun createCloudSprite(path: String, x: Float, y: Float, size: Float): Sprite {
        return Sprite(assetManager.get(path, Texture::class.java)).apply {
            setBounds(x - screenWidth * 0.5f, y - 0.5f * size, width * size / height, size)
        }
    }
}
