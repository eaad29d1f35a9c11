/*
 * Feeds hand-built element bytes through TaggedHolder into a fresh MatroskaParser and checks the
 * results. It covers the track, cue and seek fields set, the samples sent to a recording
 * TrackOutput, and which inputs throw. Track 1's output appends each sample byte to written and
 * each metadata call's time, flags and size to metadata.
 */
package app.media

import android.media.MediaFormat

import core.EncryptionData
import core.InputSource

import format.MediaParseException

import java.io.ByteArrayInputStream
import java.io.EOFException

import matroska.MatroskaParser
import matroska.Track
import matroska.TrackOutput

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatroskaElementsTest {
    private val parser = MatroskaParser()
    private val holder = TaggedHolder(parser, 0)
    private val written = ArrayList<Int>()
    private val metadata = ArrayList<String>()
    private val malformed = MediaParseException::class.java
    private val track = Track().apply {
        output = object : TrackOutput {
            override fun sampleData(data: ByteArray, length: Int) = data.take(length).forEach { written += it.toInt() }

            override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: EncryptionData?) {
                metadata += "$timeUs $flags $size"
            }
        }
        parser.tracks[1] = this
    }

    private fun input(vararg values: Int) = InputSource(ByteArrayInputStream(ByteArray(values.size) { values[it].toByte() }))

    /**
     * Passes values.size as the element size, so the holder reads exactly the bytes given.
     */
    private fun element(id: Int, vararg values: Int) = holder.parseElement(id, values.size, input(*values))

    /** A block of track 1 at timecode 5. */
    private fun block(id: Int, flags: Int, lacing: List<Int>, dataSize: Int) =
        element(id, *(listOf(0x81, 0, 5, flags) + lacing + List(dataSize) { it }).toIntArray())

    @Test
    fun blockSampleSizesFollowEachLacing() {
        // With no lacing flags, one sample holds all three data bytes.
        block(163, 0, listOf(), 3)
        // Three samples: 255 + 1 = 256, then 2, and the last takes the rest, 259 - 258 = 1.
        block(163, 2, listOf(2, 255, 1, 2), 259)
        // Three equal samples of 6 / 3 = 2 bytes each.
        block(163, 4, listOf(2), 6)
        // The first size is the two-byte varint 0x40 0x03 = 3. 0xBE is 62, read as a difference,
        // 62 - 63 = -1, giving 2. The last size is 9 - 5 = 4.
        block(163, 6, listOf(2, 0x40, 3, 0xBE), 9)
        assertEquals("3, 256, 2, 1, 2, 2, 2, 3, 2, 4", metadata.joinToString { it.substringAfterLast(' ') })
    }

    @Test
    fun simpleBlockSamplesReachTheOutput() {
        parser.currentTrack = track
        holder.parseUnsignedElement(231, 10)
        // With 231 at 10 and this at 20000, the expected times are 10000 + 5000 = 15000 µs, and
        // 15020 for the second laced sample.
        holder.parseUnsignedElement(2352003, 20000)
        // The header's 0x81 reads as track 1 once VarintReader drops the marker bit, and the data
        // bytes count up from 0, hence 0, 1, 2, 3.
        block(163, 0x84, listOf(1), 4)
        assertEquals(listOf(0, 1, 2, 3), written)
        block(163, 0, listOf(), 1)
        // Setting the type to 2 makes the same flags-0 block come out with flag 1 instead of 0.
        holder.parseUnsignedElement(131, 2)
        block(163, 0, listOf(), 1)
        assertEquals(listOf("15000 1 2", "15020 1 2", "15000 0 1", "15000 1 1"), metadata)
    }

    @Test
    fun blockOfAnUnknownTrackIsSkipped() {
        val source = input(0x82, 0, 0, 0x80, 9, 9, 0x81, 0, 0, 0, 7)
        // Track 2 is unknown, so the remaining five bytes are skipped and the next element starts
        // exactly at 0x81.
        holder.parseElement(163, 6, source)
        assertEquals(0, parser.blockState)
        holder.parseElement(163, 5, source)
        assertEquals(listOf(7), written)
    }

    @Test
    fun blockAdditionalIsKeptForVp9() {
        track.codecId = "V_VP9"
        block(161, 0, listOf(), 1)
        holder.parseUnsignedElement(238, 4)
        element(165, 7, 8)
        assertEquals("[7, 8]", parser.blockAdditionalData.data.copyOf(2).contentToString())
    }

    @Test
    fun binaryElementsFillTheTrack() {
        parser.currentTrack = track
        element(25506, 1, 2)
        element(30322, 3)
        element(16981, 4)
        element(18402, 5, 6)
        val source = input(1, 2, 3, 4)
        // Without the 16871 value set first, these two bytes are consumed and dropped, so only 3,
        // 4 end up in dolbyVisionConfigBytes.
        holder.parseElement(16877, 2, source)
        holder.parseUnsignedElement(16871, 1685485123)
        holder.parseElement(16877, 2, source)
        val fields =
            listOf(track.codecPrivate, track.projectionData, track.sampleStrippedBytes, track.cryptoData!!.key, track.dolbyVisionConfigBytes)
        assertEquals("[1, 2][3][4][5, 6][3, 4]", fields.joinToString("") { it.contentToString() })
        element(21419, 0x1F, 0x43)
        assertEquals(0x1F43, parser.seekEntryId)
    }

    @Test
    fun unsignedElementsSetTrackCuesAndSeekFields() {
        parser.currentTrack = track
        parser.cueTimesUs = ArrayList()
        parser.cueClusterPositions = ArrayList()
        parser.segmentContentPosition = 100
        // A scale of 100000 multiplies timecodes by 100, so 30 gives 3000 and 7 gives 700. Only
        // the first 241 per cue point counts. 21420 adds segmentContentPosition: 5 + 100 = 105.
        listOf(131 to 1L, 176 to 640L, 186 to 480L, 21432 to 3L, 21945 to 1L, 21946 to 16L, 21947 to 9L,
            2807729 to 100000L, 155 to 30L, 179 to 7L, 241 to 50L, 241 to 60L, 21420 to 5L)
            .forEach { (id, value) -> holder.parseUnsignedElement(id, value) }
        assertEquals(
            listOf(1, 640, 480, 1, MediaFormat.COLOR_RANGE_LIMITED, MediaFormat.COLOR_TRANSFER_ST2084, MediaFormat.COLOR_STANDARD_BT2020,
                3000L, 700L, 50L, 105L),
            listOf(track.type, track.width, track.height, track.stereoMode, track.colorRange, track.colorTransfer, track.colorSpace,
                parser.blockDurationUs, parser.cueTimesUs.single(), parser.cueClusterPositions.single(), parser.seekEntryPosition)
        )
    }

    @Test
    fun badValuesMisplacedElementsAndTruncatedInputThrow() {
        // This parser has no currentTrack or cue lists, so 131 and 179 throw here, though both are
        // accepted above.
        listOf(20529 to 1L, 20530 to 0L, 16980 to 0L, 17029 to 3L, 17143 to 2L, 18401 to 4L, 18408 to 2L, 131 to 1L, 179 to 1L)
            .forEach { (id, value) -> assertThrows(malformed) { holder.parseUnsignedElement(id, value) } }
        assertThrows(malformed) { element(999) }
        // Eight bytes are claimed but only five are given, so InputSource's read hits the end.
        assertThrows(EOFException::class.java) { holder.parseElement(163, 8, input(0x81, 0, 0, 0, 1)) }
    }

    @Test
    fun malformedLengthsThrow() {
        // The first lace size begins with byte 0, which has no length marker, so VarintReader
        // throws.
        assertThrows(malformed) { block(163, 6, listOf(1, 0), 2) }
        // A five-byte 21419 element is rejected, unlike the two-byte one above.
        assertThrows(malformed) { element(21419, 1, 2, 3, 4, 5) }
    }
}
