/*
 * Turns colour codes read from media into MediaFormat colour constants, giving -1 for every code
 * not listed. Also defines the IOException used for input that can't be parsed.
 */
package format

import android.media.MediaFormat

import java.io.IOException

/** Maps the colour codes of Matroska and ISO/IEC 23001-8 to MediaFormat's. */
object ColorMapper {
    @JvmStatic
    fun toColorTransfer(code: Int): Int = when (code) {
        // Codes 1, 6 and 7 all give SDR video, while codes 2 through 5 fall through to -1.
        1, 6, 7 -> MediaFormat.COLOR_TRANSFER_SDR_VIDEO
        8 -> MediaFormat.COLOR_TRANSFER_LINEAR
        16 -> MediaFormat.COLOR_TRANSFER_ST2084
        18 -> MediaFormat.COLOR_TRANSFER_HLG
        else -> -1
    }

    @JvmStatic
    fun toColorSpace(code: Int): Int = when (code) {
        1 -> MediaFormat.COLOR_STANDARD_BT709
        4, 5 -> MediaFormat.COLOR_STANDARD_BT601_PAL
        6, 7 -> MediaFormat.COLOR_STANDARD_BT601_NTSC
        9 -> MediaFormat.COLOR_STANDARD_BT2020
        else -> -1
    }
}

/** Input that can't be parsed. */
class MediaParseException(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun createMalformed(cause: Throwable?, message: String?) = MediaParseException(message, cause)
    }
}
