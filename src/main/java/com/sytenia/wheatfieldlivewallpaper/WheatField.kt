/*
 * Animates count wheat stalks with one shared Sprite. Each stalk grows from phase 0, drifts
 * sideways and down, and respawns at its base once its phase passes a limit. resetPositions must
 * run before the first draw, because it sets every stalk's base position. Each draw call advances
 * the animation one step and renders. Even indices drift left and are mirrored. The portrait
 * branch mainly differs in letting phase reach 2.2 before respawn.
 */
package com.sytenia.wheatfieldlivewallpaper

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

class WheatField(private val screenHeight: Float, private val count: Int, private val swaySpeed: Float) {

    private val screenWidth =  Gdx.graphics.width
    private val screenHeightPx =  Gdx.graphics.height
    /**
     * Orientation comes from the libGDX backbuffer size, while the screenHeight parameter only
     * scales fall distance and base height.
     */
    private val isLandscape  = screenWidth >= screenHeightPx
    private val random = Random
    private val stalkX = FloatArray(count)
    private val stalkY = FloatArray(count)
    private val baseX = FloatArray(count)
    private val baseY = FloatArray(count)
    /**
     * Starting phases are staggered along a 1.8 power curve from 0 to 1.7. With count 5, stalk 2
     * starts at 1.7 * 0.5^1.8 ≈ 0.49.
     */
    private val phase = FloatArray(count) { 1.7f * it.toFloat().pow(1.8f) / (count - 1f).pow(1.8f) }
    private val speed = FloatArray(count)
    private val counter = IntArray(count)
    /**
     * drawOrder is a permutation of stalk indices that sets the paint order, and each respawn
     * rotates it by one.
     */
    private val drawOrder = IntArray(count) { it }
    private val angle = FloatArray(count) { (if (it % 2 == 0) -1 else 1) * random.nextFloat() * 5f }
    private val drawX = FloatArray(count)
    /**
     * Base tilt in degrees, 9 to 14 either way by parity; draw adds up to 8 of sway.
     */
    private val baseOffsets = FloatArray(count) { (if (it % 2 == 0) -1 else 1) * (9f + random.nextFloat() * 5f) }
    private val alphas = FloatArray(count) { 1f }
    /**
     * Alpha added per frame after a respawn, equal to 6.25 * swaySpeed. With swaySpeed 0.0004, a
     * stalk fades in over 400 frames.
     */
    private val fadeStep = (0.0025f * swaySpeed) / 0.0004f
    private val twoPi = 2f * PI.toFloat()

    private val rightCenterX = screenWidth * 0.5f
    private val spread = screenWidth * 0.35f
    private val leftCenterX = screenWidth * 0.5f
    private val swayAmplitude = screenWidth * 0.70f
    private val fallSpeed = screenHeight * 0.65f

    private val altLeftCenterX = screenWidth * .5f

    private val altRightCenterX = screenWidth * 0.5f

    fun resetPositions() {
        if (isLandscape) {
            for (i in 0 until count) {
                val centerX = rightCenterX
                baseX[i] = if (i % 2 == 0) leftCenterX - spread * random.nextFloat() else centerX + spread * random.nextFloat()
                baseY[i] = screenHeight * -.01f
            }
        } else {
            for (i in 0 until count) {
                val centerX = if (i % 2 == 0) altLeftCenterX else altRightCenterX
                val localSpread = spread
                baseX[i] = if (i % 2 == 0) centerX - localSpread * random.nextFloat() else centerX + localSpread * random.nextFloat()
                baseY[i] = screenHeight * -.01f
            }
        }
    }

    fun draw(batch: SpriteBatch, drawer: Sprite){
        if (isLandscape) {
            // Width at least height: move and sway the stalks
            for (i in 0 until count) {
                // Speed rises with phase squared, so at phase 1 a stalk moves six times as fast as
                // at phase 0.
                speed[i] = swaySpeed * (1f + 5f * phase[i] * phase[i])

                // Reset phase and position when it goes off screen
                if (phase[i] > 1.7f) {
                    // Decrementing every entry with wraparound keeps drawOrder a permutation while
                    // moving each stalk one slot earlier in paint order.
                    for (j in 0 until count) {
                        drawOrder[j]--
                        if (drawOrder[j] == -1) {
                            drawOrder[j] = count - 1
                        }
                    }
                    phase[i] = 0f

                    baseX[i] = if (i % 2 == 0) leftCenterX - spread * random.nextFloat() else rightCenterX + spread * random.nextFloat()
                    stalkX[i] = baseX[i]
                    stalkY[i] = baseY[i]
                    alphas[i] = 0f
                    counter[i] = 0
                }

                // Fade in effect
                if (alphas[i] < 1f) {
                    alphas[i] += fadeStep
                    if (alphas[i] >= 1f) {
                        alphas[i] = 1f
                    }
                }

                phase[i] += speed[i]
                // Sideways drift grows as phase^1.8 and the fall grows linearly with phase. At
                // phase 1 the stalk sits 0.7 screen widths sideways and 0.65 screenHeight down
                // from its base.
                stalkX[i] = baseX[i] + (if (i % 2 == 0) -1 else 1) * swayAmplitude * phase[i].pow(1.8f)
                stalkY[i] = baseY[i] - fallSpeed * phase[i]
                angle[i] = (angle[i] + 0.01f) % twoPi
            }
        } else {
            // Height above width: same movement with a longer travel before reset
            for (i in 0 until count) {
                // Speed adjustment
                speed[i] = swaySpeed * (1f + 5f * phase[i] * phase[i])

                // Reset phase and position when it goes off screen
                if (phase[i] > 2.2f) {
                    for (j in 0 until count) {
                        drawOrder[j]--
                        if (drawOrder[j] == -1) {
                            drawOrder[j] = count - 1
                        }
                    }
                    phase[i] = 0f

                    baseX[i] = if (i % 2 == 0) altLeftCenterX - spread * random.nextFloat() else altRightCenterX + spread * random.nextFloat()
                    stalkX[i] = baseX[i]
                    stalkY[i] = baseY[i]
                    alphas[i] = 0f
                    counter[i] = 0
                }

                // Fade in effect
                if (alphas[i] < 1f) {
                    alphas[i] += fadeStep
                    if (alphas[i] >= 1f) {
                        alphas[i] = 1f
                    }
                }

                phase[i] += speed[i]
                stalkX[i] = baseX[i] + (if (i % 2 == 0) -1 else 1) * swayAmplitude * phase[i].pow(1.8f)
                stalkY[i] = baseY[i] - fallSpeed * phase[i]
                angle[i] = (angle[i] + 0.01f) % twoPi
            }
        }

        val rd = drawer.width * 0.5f
        for (i in 0 until count) {
            // Stalks past phase 1.8 are drawn only if the tilt stored by the previous draw exceeds
            // 8 degrees.
            if (phase[drawOrder[i]] < 1.8f || abs(drawX[drawOrder[i]]) > 8f) {
                drawer.setAlpha(alphas[drawOrder[i]])
                // Scale grows with phase from 0.15, and even stalks get a negative x scale to
                // mirror the image.
                drawer.setScale((if(drawOrder[i] % 2 == 0) (-1f) else 1f) * (phase[drawOrder[i]] + .15f), phase[drawOrder[i]] + .15f)
                drawer.setPosition(stalkX[drawOrder[i]] - rd, stalkY[drawOrder[i]])
                drawX[drawOrder[i]] = baseOffsets[drawOrder[i]] + sin(angle[drawOrder[i]]) * 8f * sin(angle[drawOrder[i]] * 0.5f)
                drawer.setRotation(drawX[drawOrder[i]])
                drawer.draw(batch)
            }
        }
    }
}
