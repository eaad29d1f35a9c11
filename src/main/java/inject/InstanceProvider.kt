/*
 * Declares one method, createObject, which returns a nullable object.
 */
package inject

interface InstanceProvider {
    fun createObject(): Any?
}
