// Stand-in for the image library's builder and thread checks, which no registry serves under these names.
package com.bumptech.glide

import android.os.Looper

/** A builder's options. */
class f_2 {
    @JvmField val a: MutableMap<Any?, Any?> = HashMap()
}

/** Thread checks. */
object c_2 {
    @JvmStatic
    fun e() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "You must call this method on the main thread" }
    }
}
