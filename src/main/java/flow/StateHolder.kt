package flow

import flowsupport.NullMarkers

import java.util.concurrent.atomic.AtomicReference

/** Holds a value that changes atomically; NullMarkers.NULL stands for null. */
class StateHolder(initial: Any?) {
    private val value = AtomicReference(initial ?: NullMarkers.NULL)

    fun current(): Any? = value.get().takeIf { it !== NullMarkers.NULL }

    fun compareAndSwap(expected: Any?, next: Any?): Boolean = value.compareAndSet(expected, next)
}
