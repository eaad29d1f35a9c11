/*
 * Wraps WindowInsets; fromWindowInsets ignores the view and only stores the insets it is given.
 */
package viewcompat

import android.view.View
import android.view.WindowInsets

/** Holds window insets. */
class InsetsCompat private constructor(val insets: WindowInsets) {
    companion object {
        @JvmStatic
        fun fromWindowInsets(view: View?, insets: WindowInsets) = InsetsCompat(insets)
    }
}
