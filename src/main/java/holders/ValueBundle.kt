/*
 * Holds seven unrelated nullable values by position, with no behaviour.
 */
package holders

class ValueBundle(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
    val seventh: Any?
)
