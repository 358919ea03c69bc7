// Stand-in for the device's OpenGL ES 2.0 driver, which Robolectric lacks: it hands out object
// ids, answers status queries as a working driver does, draws nothing and records each draw.
package com.sytenia.wheatfieldlivewallpaper.stubs

import com.badlogic.gdx.graphics.GL20
import java.lang.reflect.Proxy
import java.nio.IntBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.opengles.GL10

class GlStandIn {
    private val ids = AtomicInteger()
    private val sizes = ConcurrentHashMap<Int, String>()
    private val draws = mutableListOf<Pair<String, Int>>()
    private var bound = 0
    private var vertices = 0
    private val proxy = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL20::class.java, GL10::class.java)) { self, method, args ->
        val name = method.name
        when {
            name == "glBindTexture" -> { bound = args[1] as Int; null }
            name == "glTexImage2D" -> { sizes[bound] = "${args[3]}x${args[4]}"; null }
            name == "glVertexAttribPointer" -> { vertices = 31 * vertices + args[5].hashCode(); null }
            name == "glDrawElements" -> { draws.add((sizes[bound] ?: "?") to args[1] as Int / 6); null }
            name == "glGetString" -> "OpenGL ES 2.0 stand-in"
            name == "glCheckFramebufferStatus" -> GL20.GL_FRAMEBUFFER_COMPLETE
            name == "glGetShaderiv" || name == "glGetProgramiv" -> {
                // Only compile and link status read as 1 here. Every other shader or program
                // query, such as the info log length, reads 0, unlike a real driver.
                val ok = args[1] == GL20.GL_COMPILE_STATUS || args[1] == GL20.GL_LINK_STATUS
                (args[2] as IntBuffer).put(0, if (ok) 1 else 0)
                null
            }
            name.startsWith("glCreate") || name.startsWith("glGen") -> {
                args?.filterIsInstance<IntBuffer>()?.forEach { buf -> for (i in 0 until args[0] as Int) buf.put(i, ids.incrementAndGet()) }
                if (method.returnType == Int::class.javaPrimitiveType) ids.incrementAndGet() else null
            }
            name == "equals" -> self === args[0]
            name == "hashCode" -> System.identityHashCode(self)
            name == "toString" -> "GlStandIn"
            method.returnType == Boolean::class.javaPrimitiveType -> false
            // Unmatched int calls give 0, so every attribute and uniform location comes back 0,
            // where a driver gives each active one its own.
            method.returnType == Int::class.javaPrimitiveType -> 0
            else -> null
        }
    }
    val gl20 = proxy as GL20
    val gl10 = proxy as GL10

    /** Each draw since the last reset: the size of the texture bound, and how many sprites. */
    fun drawn(): List<Pair<String, Int>> = draws.toList()

    /** A hash of the vertices drawn since the last reset: it changes when any sprite moves. */
    fun vertexHash() = vertices

    fun reset() {
        vertices = 0
        draws.clear()
    }
}
