/*
 * Throws IllegalStateException with the given message when a required state check fails.
 */
package checks

object Preconditions {
    @JvmStatic
    fun checkState(expression: Boolean, message: String) {
        if (!expression) throw IllegalStateException(message)
    }
}
