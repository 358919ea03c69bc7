// Stand-in for android-all's EGLContextImpl, whose static init needs the device's EGL library: it
// keeps the handle and has no GL.
package com.google.android.gles_jni

import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.opengles.GL

class EGLContextImpl(private val handle: Long) : EGLContext() {
    override fun getGL(): GL = throw UnsupportedOperationException("no GL here")

    override fun equals(other: Any?) = other is EGLContextImpl && other.handle == handle

    override fun hashCode() = handle.hashCode()
}
