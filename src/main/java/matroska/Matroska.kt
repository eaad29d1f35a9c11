/*
 * Holds the low-level pieces of a Matroska parser. VarintReader decodes EBML variable-length
 * integers from an InputSource, and ScratchBytes is a reusable buffer for big-endian reads. Track
 * collects one track's settings. MatroskaParser keeps tracks keyed by number, the open track and
 * cue lists, and the fields of the block being read. readToBlockScratch gathers a block's leading
 * bytes, then writeSampleData sends sample bytes and commitSampleToOutput sends time, flags and
 * size to the track's TrackOutput.
 */
package matroska

import core.EncryptionData
import core.InputSource

import format.MediaParseException

/** A byte buffer that holds [limit] bytes and reads from [position]. */
class ScratchBytes(size: Int) {
    var data = ByteArray(size)
    var limit = 0
    private var position = 0

    fun reset(size: Int) {
        // The array grows only when it is too small, so a larger array is kept with its old bytes:
        // reset(8) on 4 bytes allocates 8 zeroed bytes, while reset(2) keeps all 4.
        if (data.size < size) data = ByteArray(size)
        limit = size
        position = 0
    }

    fun setPosition(p: Int) {
        position = p
    }

    /** The next four bytes, big-endian. */
    fun readUnsignedInt(): Long {
        var value = 0L
        // Each byte is masked with 255, so a negative byte adds 0..255 rather than sign bits;
        // bytes 00 00 01 02 give 258, and position moves on by 4.
        repeat(4) { value = (value shl 8) or (data[position++].toLong() and 255) }
        return value
    }
}

/** Reads EBML variable-length integers. */
class VarintReader {
    private val scratch = ByteArray(8)
    var lastLength = 0

    /** The next varint of at most [maxLength] bytes; the end of input throws EOFException. */
    fun readUnsignedVarint(input: InputSource, allowEndOfInput: Boolean, removeLengthMask: Boolean, maxLength: Int): Long {
        input.readFully(scratch, 0, 1)
        val first = scratch[0].toInt() and 255
        // The length is the place of the highest set bit: 0x81 gives 1, 0x40 gives 2 and 0x1F
        // gives 4. A zero byte, or a length above maxLength, finds nothing and throws.
        val length = (1..maxLength).firstOrNull { first and (0x100 shr it) != 0 }
            ?: throw MediaParseException.createMalformed(null, "No valid varint length mask found")
        input.readFully(scratch, 1, length - 1)
        // Only the first byte carries the marker bit, so only it is masked: 0x82 reads as 2 with
        // removeLengthMask and as 130 without.
        var value = (if (removeLengthMask) first and (0x100 shr length).inv() else first).toLong()
        for (i in 1 until length) value = (value shl 8) or (scratch[i].toLong() and 255)
        // Tells the caller how many bytes the last varint took.
        lastLength = length
        return value
    }
}

/** Takes a track's samples; the caller hands it in. */
interface TrackOutput {
    fun sampleData(data: ByteArray, length: Int)
    fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: EncryptionData?)
}

class Track {
    var output: TrackOutput? = null
    var codecId: String? = null
    var number = 0
    var type = 0
    var flagDefault = true
    var flagForced = false
    /**
     * Size and colour fields start at -1, the same value ColorMapper returns for codes it does not
     * map.
     */
    var width = -1
    var height = -1
    var displayWidth = -1
    var displayHeight = -1
    var displayUnit = 0
    var channelCount = 1
    var audioBitDepth = -1
    var stereoMode = -1
    var projectionType = -1
    var projectionData = ByteArray(0)
    var codecPrivate = ByteArray(0)
    var sampleStrippedBytes = ByteArray(0)
    var dolbyVisionConfigBytes = ByteArray(0)
    var cryptoData: EncryptionData? = null
    var blockAddIdType = 0
    var maxBlockAdditionId = 0
    var hasColorInfo = false
    var bitsPerChannel = -1
    var colorRange = -1
    var colorTransfer = -1
    var colorSpace = -1
    var maxContentLuminance = -1
    var maxFrameAverageLuminance = -1
    var defaultSampleDurationNs = 0
    var codecDelayNs = 0L
    var seekPreRollNs = 0L
}

/** A Matroska parser's state; TaggedHolder handles its elements. */
class MatroskaParser {
    val varintReader = VarintReader()
    val tracks = HashMap<Int, Track>()
    val scratch = ScratchBytes(4)
    val blockScratch = ScratchBytes(4)
    val blockAdditionalData = ScratchBytes(0)
    lateinit var currentTrack: Track
    lateinit var cueTimesUs: MutableList<Long>
    lateinit var cueClusterPositions: MutableList<Long>
    var seenClusterPositionForCurrentCuePoint = false
    /**
     * With this default, scaleTimecodeToUs multiplies by the scale and divides by 1000, so
     * timecode 5 becomes 5000 µs.
     */
    var timecodeScale = 1000000L
    var segmentContentPosition = 0L
    var seekEntryId = 0
    var seekEntryPosition = 0L
    var clusterTimecodeUs = 0L
    var blockState = 0
    var blockTrackNumber = 0
    var blockTrackNumberLength = 0
    var blockDurationUs = 0L
    var blockSampleCount = 0
    var blockSampleSizes: IntArray? = null
    var blockSampleIndex = 0
    var blockTimeUs = 0L
    var blockFlags = 0
    var blockAdditionalId = 0
    var blockHasReferenceBlock = false
    var discardPadding = 0L

    /** Reads on until [blockScratch] holds the block's first [n] bytes. */
    fun readToBlockScratch(input: InputSource, n: Int) {
        if (blockScratch.limit >= n) return
        // copyOf keeps the bytes already read, and capacity at least doubles: a 4-byte array asked
        // for 5 becomes 8.
        if (blockScratch.data.size < n) blockScratch.data = blockScratch.data.copyOf(maxOf(blockScratch.data.size * 2, n))
        // Reads only the missing tail: with limit 4 and n 6, it reads 2 bytes into offsets 4 and
        // 5.
        input.readFully(blockScratch.data, blockScratch.limit, n - blockScratch.limit)
        blockScratch.limit = n
    }

    fun scaleTimecodeToUs(timecode: Long): Long = timecode * timecodeScale / 1000

    /** Writes the track's stripped header bytes, then [size] bytes of input; returns the bytes written. */
    fun writeSampleData(input: InputSource, track: Track, size: Int, isBlockGroup: Boolean): Int {
        // The track must have an output set; otherwise !! throws NullPointerException.
        val output = track.output!!
        val header = track.sampleStrippedBytes
        output.sampleData(header, header.size)
        val sample = ByteArray(size)
        input.readFully(sample, 0, size)
        output.sampleData(sample, size)
        // The count includes the header bytes: 1 stripped byte plus size 4 returns 5.
        return header.size + size
    }

    fun commitSampleToOutput(track: Track, timeUs: Long, flags: Int, size: Int, offset: Int) {
        track.output!!.sampleMetadata(timeUs, flags, size, offset, track.cryptoData)
    }

    fun assertInTrackEntry(id: Int) {
        if (!::currentTrack.isInitialized) throw MediaParseException.createMalformed(null, "Element $id must be in a TrackEntry")
    }

    fun assertInCues(id: Int) {
        if (!::cueTimesUs.isInitialized) throw MediaParseException.createMalformed(null, "Element $id must be in a Cues")
    }
}
