/*
 * Returns the context's current window-metrics insets wrapped as InsetsCompat; a missing
 * WindowManager service throws NullPointerException through the !! assertion.
 */
package app.insets

import android.content.Context
import android.view.WindowManager

import viewcompat.InsetsCompat

object WindowInsetsHelper {

    fun computeWindowInsets(context: Context): InsetsCompat {
        return context
            .getSystemService(WindowManager::class.java)!!
            .currentWindowMetrics
            .windowInsets
            .let { InsetsCompat.fromWindowInsets(null, it) }
    }

}
