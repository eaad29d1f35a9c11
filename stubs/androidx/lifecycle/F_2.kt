// Stand-in for the source entry of the lifecycle library's merged live data, which the library keeps
// private, so no registry serves it under this name.
package androidx.lifecycle

/** Hands each value of [source] to [b]. */
class F_2<V>(source: LiveData<out V>, @JvmField val b: Observer<in V>) : Observer<V> {
    override fun onChanged(value: V) = b.onChanged(value)
}
