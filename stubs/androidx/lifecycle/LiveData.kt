// Stand-in for the lifecycle library's live data classes, which no registry serves as a jar or under these names.
package androidx.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

/** Gets each value of the live data it observes. */
fun interface Observer<T> {
    fun onChanged(value: T)
}

/** Live data: setting [value] hands it to each observer. */
@Suppress("UNCHECKED_CAST")
open class E_2<T> {
    private val observers = CopyOnWriteArrayList<Observer<Any?>>()

    var value: T? = null
        set(value) {
            field = value
            observers.forEach { it.onChanged(value) }
        }

    fun observeForever(observer: Observer<*>) {
        observers.addIfAbsent(observer as Observer<Any?>)
    }

    fun removeObserver(observer: Observer<*>) {
        observers.remove(observer)
    }

    fun hasActiveObservers(): Boolean = observers.isNotEmpty()
}

/** Mutable live data. */
open class G_2<T> : E_2<T>()

/** Hands each value of [source] to [b]. */
class F_2<V>(source: E_2<out V>, @JvmField val b: Observer<in V>) : Observer<V> {
    override fun onChanged(value: V) = b.onChanged(value)
}
