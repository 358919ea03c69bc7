/*
 * Loads a PNG asset into an Android Bitmap, and turns such a bitmap into a libGDX Texture by
 * encoding it as PNG bytes that Pixmap decodes.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import java.io.ByteArrayOutputStream
import java.io.IOException

class BitmapLoader {
    /** Decodes the asset name + ".png"; null when it can't. */
    fun loadBitmap(context: Context, name: String): Bitmap? = try {
        context.assets.open("$name.png").use { BitmapFactory.decodeStream(it) }
    } catch (e: IOException) {
        null
    }

    /** Must run on the render thread. */
    fun toTexture(bitmap: Bitmap?): Texture {
        val png = ByteArrayOutputStream()
        // A null bitmap throws here.
        bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, png)
        val bytes = png.toByteArray()
        val pixmap = Pixmap(bytes, 0, bytes.size)
        val texture = Texture(pixmap)
        // The Texture already holds the uploaded pixels, so the Pixmap's memory can be freed.
        pixmap.dispose()
        return texture
    }
}
