// Stand-in for the design library's swipe-to-dismiss behaviour, which no registry serves under these member names.
package com.google.android.material.behavior

import android.view.View

open class SwipeDismissBehavior<V : View> {
    /** Swipe direction: 0 start to end, 1 end to start, 2 any. */
    @JvmField var d = 2

    /** Told when a view is dismissed. */
    @JvmField var listener: OnDismissListener? = null

    /** Whether this view may be swiped away. */
    open fun r(view: View): Boolean = true

    fun interface OnDismissListener {
        fun onDismiss(view: View)
    }
}
