/*
 * Provides static wrappers over android.util.Log debug and warning output; warn's throwable may be
 * null.
 */
package logging

import android.util.Log

object Logger {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String, t: Throwable? = null) {
        Log.w(tag, message, t)
    }
}
