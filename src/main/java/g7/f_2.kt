/*
 * Builds a Handler for a looper through reflection. It uses createAsync on API 28 and later, and
 * the (Looper, Callback, Boolean) constructor before that. It falls back to a plain Handler if
 * that constructor is missing. The companion's initializer builds one for the main looper and
 * wraps it in e_2, and runCatching turns any failure into null.
 */
package g7

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

import java.lang.reflect.InvocationTargetException

abstract class f_2 {

    companion object {

        @Volatile
        private var choreographer: Choreographer? = null

        init {
            val mainHandlerContext = runCatching { e_2(a(Looper.getMainLooper())) }.getOrNull()
        }

        @JvmStatic
        @Throws(IllegalAccessException::class, InstantiationException::class, NoSuchMethodException::class, InvocationTargetException::class)
        fun a(looper: Looper): Handler {
            // Both branches look up the methods by reflection, so the reflection exceptions listed
            // in @Throws can reach the caller.
            return if (Build.VERSION.SDK_INT >= 28) {
                val createAsyncMethod = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                createAsyncMethod.invoke(null, looper) as Handler
            } else
            try {
                val asyncConstructor = Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                // The arguments are no callback and true for the constructor's Boolean parameter.
                asyncConstructor.newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                Handler(looper)
            }
        }
    }
}
