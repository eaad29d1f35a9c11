/*
 * Allocates instances through sun.misc.Unsafe without running any constructor, so fields keep JVM
 * defaults. The Unsafe singleton is read reflectively once, on first use of instance.
 */
package construction

import sun.misc.Unsafe

interface ObjectFactory {
    fun newInstance(): Any?
}

/** Makes objects without running a constructor. */
class UnsafeCreator private constructor(private val unsafe: Unsafe) {
    fun allocate(type: Class<*>): Any = unsafe.allocateInstance(type)

    companion object {
        val instance: UnsafeCreator by lazy {
            val field = Unsafe::class.java.getDeclaredField("theUnsafe")
            field.isAccessible = true
            UnsafeCreator(field.get(null) as Unsafe)
        }
    }
}
