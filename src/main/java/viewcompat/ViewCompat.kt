package viewcompat

import android.view.View
import android.view.WindowInsets

import java.util.WeakHashMap

/** Holds window insets. */
class InsetsCompat private constructor(val insets: WindowInsets) {
    companion object {
        @JvmStatic
        fun fromWindowInsets(view: View?, insets: WindowInsets) = InsetsCompat(insets)
    }
}

object ViewHelper {
    val viewCache = WeakHashMap<View, Any?>()
}
