// Stand-in for android-all's EGLContext, whose static init needs the device's EGL library: there
// is no display here, and the one config it reports lets libGDX's GL 2.0 check pass.
package javax.microedition.khronos.egl

import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL

/**
 * getEGL answers one shared proxy. eglChooseConfig sets its fifth argument's first count to 1,
 * other boolean calls give false, int calls give 0, and the rest give null.
 */
abstract class EGLContext {
    abstract fun getGL(): GL

    companion object {
        private val egl = Proxy.newProxyInstance(EGL10::class.java.classLoader, arrayOf(EGL10::class.java)) { _, method, args ->
            when (method.name) {
                "eglGetDisplay" -> EGL10.EGL_NO_DISPLAY
                "eglChooseConfig" -> { (args[4] as IntArray?)?.set(0, 1); true }
                else -> if (method.returnType == Boolean::class.javaPrimitiveType) false
                    else if (method.returnType == Int::class.javaPrimitiveType) 0 else null
            }
        } as EGL10

        @JvmStatic
        fun getEGL(): EGL = egl
    }
}
