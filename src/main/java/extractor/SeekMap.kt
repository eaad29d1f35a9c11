/*
 * Reports duration and seekability; UnseekableSeekMap returns its fixed duration and is never
 * seekable.
 */
package extractor

interface SeekMap {
    fun getDurationUs(): Long
    fun isSeekable(): Boolean
}

class UnseekableSeekMap(private val durationUs: Long) : SeekMap {
    override fun getDurationUs() = durationUs

    override fun isSeekable() = false
}
