/*
 * Provides one unique sentinel object, which StateHolder stores in place of null.
 */
package flowsupport

object NullMarkers {
    @JvmField val NULL = Any()
}
