/*
 * Wraps one target object together with an integer kind, and implements several callback, factory
 * and loader interfaces by casting that target to whatever type each method needs. The
 * constructors choose the kind from the argument type. createObject, onSuccess, onFailure and
 * newInstance branch on kind, while the other methods rely on the target alone, so calling a
 * method whose target type does not match throws ClassCastException. For encoder input, the
 * default onSuccess branch submits an end-of-stream buffer and registers a kind-23 holder wrapping
 * this one, whose onFailure reaches two target levels down to report errors. parseElement and
 * parseUnsignedElement treat the target as a MatroskaParser, with blockState recording how far the
 * current block has been read.
 */
package app.media

import accessibility.ViewCommand

import android.content.Context
import android.media.MediaCodec
import android.os.Handler
import android.os.StatFs
import android.view.View
import android.widget.EditText
import android.widget.TextView

import checks.Preconditions

import com.bumptech.glide.f_2
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.firebase.datastorage.JavaDataStorage

import components.CompositeService
import components.Coordinator
import components.ServiceConfig
import components.ServiceGraph
import components.ServiceRegistry

import construction.ObjectFactory
import construction.UnsafeCreator

import content.ContextHolder

import core.EncryptionData
import core.InputSource

import datastore.DataFetcher
import datastore.DataState
import datastore.FetchKey
import datastore.FinalState
import datastore.ReadErrorState
import datastore.State
import datastore.UninitializedState

import deferred.LazyValue

import delivery.DeliveryRunnable

import encoder.VideoEncoderSession

import encoding.EncoderCore
import encoding.InputBuffer

import errors.UnmatchedStateException

import executors.HandlerExecutor

import flow.StateHolder

import flowsupport.NullMarkers

import format.ColorMapper
import format.MediaParseException

import futures.FutureUtils
import futures.PendingTask
import futures.ResultCallback

import holders.ValueBundle

import inject.InstanceProvider

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.max

import loading.Loader
import loading.LoaderFactory
import loading.LoaderOptions
import loading.LoaderRegistry
import loading.OptionsLoader

import logging.Logger

import matroska.MatroskaParser
import matroska.Track

import network.NetRequest
import network.NetResponse

import recorder.OutputFileOptions
import recorder.Recorder

import reflection.ReflectionUtils

import resources.ResourceIds

import sources.DataSource

import text.EditTextBinding

import textview.TextViewBinding

import wiring.ComponentPair

/**
 * Holds a single target object; [kind] selects which behaviour applies to it.
 */
class TaggedHolder(@JvmField val target: Any, @JvmField val kind: Int) :
    ViewCommand, DataFetcher, InstanceProvider, ObjectFactory, ResultCallback, LazyValue, LoaderFactory {

    /**
     * The builder's map is copied into a new HashMap before being wrapped read-only, so later
     * changes to builder.a do not show through this kind-17 target.
     */
    constructor(builder: f_2) : this(Collections.unmodifiableMap(HashMap(builder.a)), 17)

    constructor(context: Context) : this(ContextHolder(context, 3), 26)

    /**
     * Kind 3 wraps the handler in the HandlerExecutor that postResponse casts its target to.
     */
    constructor(handler: Handler) : this(HandlerExecutor(handler, 2), 3)

    /**
     * Kind 16 keeps the options as the target that availableBytes reads.
     */
    constructor(outputOptions: OutputFileOptions) : this(outputOptions, 16)

    /**
     * Kind 2 gets a StateHolder starting in UninitializedState, which updateState and
     * getCurrentState need. Kind 29 gets the LoaderOptions that createSession casts to. Any other
     * kind gets an AtomicInteger starting at 0, which no method of this class reads.
     */
    constructor(kind: Int) : this(
        when (kind) {
            2 -> StateHolder(UninitializedState.INSTANCE)
            29 -> LoaderOptions(7)
            else -> AtomicInteger(0)
        },
        kind
    )

    constructor(view: TextView) : this(TextViewBinding(view), 14)

    constructor(text: EditText) : this(EditTextBinding(text), 13)

    constructor(uuid: UUID, index: Int, data: ByteArray) : this(uuid, 25)

    companion object {
        @JvmStatic
        fun fromResourceId(id: Int): TaggedHolder {
            // Kind 0 falls into the default branches of createObject, onSuccess, onFailure and
            // newInstance, so those methods expect a ValueBundle, an InputBuffer result or a
            // Constructor rather than this source.
            return TaggedHolder(SourceFactory.create(ResourceIds.lookup(id)), 0)
        }
    }

    override fun fetchData(key: FetchKey): Any? {
        // No constructor here builds this storage target, so only the primary constructor can set
        // it up; field b and the key are passed straight through.
        return JavaDataStorage.b((this.target as com.google.firebase.datastorage.a).b, key)
    }

    /**
     * Kind 20 expects a ComponentPair and builds a CompositeService from its two halves. Every
     * other kind expects a ValueBundle whose seven slots hold, in order, four DataSources, two
     * ServiceRegistries and a Coordinator. Any slot of the wrong type throws ClassCastException
     * before anything is built.
     */
    override fun createObject(): Any? {
        when (this.kind) {
            20 -> {
                val pair = this.target as ComponentPair
                return CompositeService(pair.first as ServiceConfig, pair.second as Coordinator)
            }
            else -> {
                val bundle = this.target as ValueBundle
                return ServiceGraph(
                    bundle.first as DataSource,
                    bundle.second as DataSource,
                    bundle.third as DataSource,
                    bundle.fourth as DataSource,
                    bundle.fifth as ServiceRegistry,
                    bundle.sixth as ServiceRegistry,
                    bundle.seventh as Coordinator
                )
            }
        }
    }

    /**
     * Runs a retry loop without locks: it reads the current state, decides the replacement, and
     * tries again whenever compareAndSwap reports that the holder changed in between. Read-error
     * and uninitialized states are always replaced. A FinalState is kept by writing the same value
     * back. A DataState is kept unless newState is strictly newer. Any other state type throws
     * before anything is written.
     */
    fun updateState(newState: State) {
        val holder = this.target as StateHolder
        var current: Any?
        var next: Any?
        do {
            current = holder.current()
            val currentState = current as State
            next = currentState
            // These checks apply to the state read in this pass, not the one seen on an earlier
            // failed pass, so a concurrent writer can change which branch wins.
            if (next !is ReadErrorState && next != UninitializedState.INSTANCE) {
                if (next !is DataState) {
                    if (next !is FinalState) {
                        throw UnmatchedStateException()
                    }
                } else if (newState.version > currentState.version) {
                    next = newState
                }
            } else {
                next = newState
            }

            // The holder stores null values as a marker object.
            val nullMarker = NullMarkers.NULL
            if (current == null) {
                current = nullMarker
            }
            if (next == null) {
                next = nullMarker
            }
        } while (!holder.compareAndSwap(current, next))
    }

    fun getCurrentState(): State {
        // This is a plain read, so a concurrent updateState may replace the returned state right
        // after it is returned.
        return (this.target as StateHolder).current() as State
    }

    fun availableBytes(): Long {
        // The cast sits outside the try, so a wrong target type escapes as ClassCastException
        // instead of being logged.
        val options = this.target as OutputFileOptions
        try {
            if (options !is OutputFileOptions) {
                throw AssertionError("Unknown OutputOptions: $options")
            }
            // Free space is measured on the filesystem holding the output file's parent directory,
            // not on the file itself.
            val parentFile = options.settings.file.parentFile
            val path = parentFile!!.path
            return StatFs(path).availableBytes
        } catch (e: RuntimeException) {
            Logger.warn("OutputStorageImpl", "Fail to access the available bytes.", e)
            // When a failure occurs, this reports unlimited space rather than zero.
            return Long.MAX_VALUE
        }
    }

    fun postResponse(request: NetRequest, response: NetResponse, task: PendingTask) {
        // The request is marked and tagged on the caller's thread before the DeliveryRunnable is
        // queued, so the runnable always sees the delivered mark.
        request.markDelivered()
        request.addMarker("post-response")
        (this.target as HandlerExecutor).execute(DeliveryRunnable(request, response, task))
    }

    /**
     * Nothing happens unless r accepts the view; it then returns false and leaves the view
     * untouched. Otherwise the view is moved one full width sideways and made transparent, and
     * only then is the listener told.
     */
    override fun slideOutView(view: View): Boolean {
        val dismissBehavior = this.target as SwipeDismissBehavior<*>
        if (dismissBehavior.r(view)) {
            val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val direction = dismissBehavior.d
            val offset: Int
            // Direction 0 under RTL, or direction 1 under LTR, moves the view left; a
            // 300-pixel-wide view shifts by -300. Every other combination, including any other
            // value of d, moves it right by +300.
            if ((direction == 0 && isRtl) || (direction == 1 && !isRtl)) {
                offset = -view.width
            } else {
                offset = view.width
            }
            view.offsetLeftAndRight(offset)
            view.alpha = 0.0f
            // A null listener skips the callback, but the method still returns true because the
            // view has already been moved.
            dismissBehavior.listener?.onDismiss(view)
            return true
        } else {
            return false
        }
    }

    override fun createSession(config: LoaderRegistry): Loader {
        // The registry argument is ignored; each call builds a new OptionsLoader over the kind-29
        // LoaderOptions with the fixed argument 1.
        return OptionsLoader((this.target as LoaderOptions), 1)
    }

    override fun onSuccess(result: Any?) {
        // Kind 11 finalizes the recorder with its own stored finalizeStatus. Kinds 12 and 23 do
        // nothing on success. Every other kind treats result as an InputBuffer from the encoder.
        when (this.kind) {
            11 -> {
                Logger.debug("Recorder", "Encodings end successfully.")
                val recorder = this.target as Recorder
                recorder.finalizeRecording(recorder.finalizeStatus)
                return
            }
            12 -> {
                return
            }
            23 -> {
                return
            }
            else -> {
                val inputBuffer = result as InputBuffer
                val encoder = this.target as EncoderCore
                // The timestamp is written before the submitted check, so a buffer that then fails
                // the check has still been stamped.
                inputBuffer.setPresentationTime(encoder.timeSource.nowUs())
                if (inputBuffer.submitted.get()) {
                    throw IllegalStateException("The buffer is submitted or canceled.")
                }
                // The end-of-stream flag is set before submit, so the buffer already carries it
                // when handed over.
                inputBuffer.endOfStream = true
                inputBuffer.submit()
                // The callback watches a non-cancellable view of the buffer's completion future.
                // It is a new kind-23 holder wrapping this holder and runs on the encoder's
                // executor, so only its onFailure does any work.
                FutureUtils.addCallback(
                    FutureUtils.nonCancellable(inputBuffer.completionFuture),
                    TaggedHolder(this, 23),
                    encoder.executor
                )
                return
            }
        }
    }

    override fun onFailure(t: Throwable) {
        when (this.kind) {
            11 -> {
                val recorder = this.target as Recorder
                // This check runs before anything else, so a missing in-progress recording fails
                // here instead of at the closed check.
                Preconditions.checkState(
                    (recorder.inProgressRecording != null),
                    "In-progress recording shouldn't be null"
                )
                // An already closed recording is not finalized a second time; in that case the
                // failure is dropped without logging.
                if (!recorder.inProgressRecording.closed) {
                    Logger.debug("Recorder", "Encodings end with error: $t")
                    val status =
                        if (recorder.pendingError == null) 8 else 6
                    recorder.finalizeRecording(status)
                }
                return
            }
            12 -> {
                Logger.warn(
                    "VideoEncoderSession",
                    "VideoEncoder configuration failed.",
                    t
                )
                (this.target as VideoEncoderSession).release()
                return
            }
            23 -> {
                val errorType: Int
                val encoder =
                    (this.target as TaggedHolder).target as EncoderCore
                // Codec exceptions report error type 1 and any other throwable reports 0. The
                // throwable's own message, which may be null, is passed along.
                if (t is MediaCodec.CodecException) {
                    errorType = 1
                } else {
                    errorType = 0
                }
                encoder.reportError(errorType, t.message, t)
                return
            }
            else -> {
                (this.target as EncoderCore).reportError(0, "Unable to acquire InputBuffer.", t)
                return
            }
        }
    }

    override fun newInstance(): Any? {
        when (this.kind) {
            // Kind 9 holds a Class and delegates allocation to UnsafeCreator. Any exception is
            // rethrown as a RuntimeException that names the type.
            9 -> {
                val rawType = this.target as Class<*>

                try {
                    return UnsafeCreator.instance.allocate(rawType)
                } catch (e: Exception) {
                    throw RuntimeException("Unable to create instance of $rawType. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e)
                }
            }
            else -> {
                // Every other kind holds a Constructor that must accept no arguments, since
                // newInstance is called with none.
                val ctor = this.target as Constructor<*>

                try {
                    return ctor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionUtils.describe(
                            ctor
                        ) + "' with no args",
                        e
                    )
                } catch (e: InvocationTargetException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionUtils.describe(
                            ctor
                        ) + "' with no args",
                        e.cause
                    )
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.10.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }
        }
    }

    /**
     * Consumes the content of element id from input. Ids 161 and 163 carry a block of samples, and
     * 165 carries extra data for the block in progress. Six other ids copy, decode or skip bytes
     * into the current track or the seek entry, and any unrecognized id throws. Ids tied to a
     * track entry call assertInTrackEntry first.
     */
    fun parseElement(id: Int, contentSize: Int, input: InputSource) {
        val parser = this.target as MatroskaParser
        val reader = parser.varintReader
        val tracks = parser.tracks
        val scratch = parser.scratch
        val block = parser.blockScratch
        if (id == 161 || id == 163) {
            // The block header is read only in state 0, so a call made while the state is 1 or 2
            // resumes from the stored track number, sizes and time instead of reading them again.
            if (parser.blockState == 0) {
                parser.blockTrackNumber =
                    (reader.readUnsignedVarint(input, false, true, 8).toInt())
                // The track number's byte length is kept because every remaining-size calculation
                // below subtracts it from contentSize.
                parser.blockTrackNumberLength = reader.lastLength
                parser.blockDurationUs = -9223372036854775807L
                parser.blockState = 1
                block.reset(0)
            }

            // A block whose track is not in the map is skipped whole. The track-number bytes are
            // already consumed, so 100 bytes of content with a 1-byte number skips 99, and the
            // state goes back to 0.
            val track = tracks.get(parser.blockTrackNumber)
            if (track == null) {
                input.skipFully(contentSize - parser.blockTrackNumberLength)
                parser.blockState = 0
                return
            }

            // A known track with a null output throws NullPointerException here, before any header
            // bytes are read.
            track.output!!

            if (parser.blockState == 1) {
                parser.readToBlockScratch(input, 3)
                // Bits 1 and 2 of the third header byte select the lacing. For example, a byte of
                // 0x06 gives (6 and 6) shr 1 = 3, which takes the EBML branch; 2 takes the
                // fixed-size branch, 1 takes the Xiph branch, and 0 means no lacing.
                val lacing = (block.data[2].toInt() and 6) shr 1
                if (lacing == 0) {
                    parser.blockSampleCount = 1
                    val previous = parser.blockSampleSizes
                    val sampleSizes = if (previous == null) {
                        IntArray(1)
                    } else if (previous.size < 1) {
                        IntArray(max(previous.size * 2, 1))
                    } else {
                        previous
                    }
                    parser.blockSampleSizes = sampleSizes
                    // With no lacing, one sample fills everything after the track number and the 3
                    // header bytes; for example, 100 bytes of content with a 1-byte number gives
                    // 96.
                    sampleSizes[0] = contentSize - parser.blockTrackNumberLength - 3
                } else {
                    parser.readToBlockScratch(input, 4)
                    // The fourth header byte stores the sample count minus one, so 0 means one
                    // sample and 255 means 256.
                    val sampleCount = (block.data[3].toInt() and 255) + 1
                    parser.blockSampleCount = sampleCount
                    val previous = parser.blockSampleSizes
                    // The sizes array is reused across blocks and replaced only when it is too
                    // small. It grows to the larger of double its length and the needed count, so
                    // length 4 with 6 samples gives 8.
                    val sampleSizes = if (previous == null) {
                        IntArray(sampleCount)
                    } else if (previous.size < sampleCount) {
                        IntArray(max(previous.size * 2, sampleCount))
                    } else {
                        previous
                    }
                    parser.blockSampleSizes = sampleSizes
                    if (lacing != 2) {
                        if (lacing == 1) {
                            // Xiph lacing: each size is a run of 255 bytes ended by a smaller byte.
                            var sampleIndex = 0
                            var totalSize = 0
                            // headerSize counts block bytes read so far, starting after the 4
                            // fixed header bytes. For example, the size bytes 255 then 10 give a
                            // first sample of 265 and move headerSize to 6.
                            var headerSize = 4
                            while (sampleIndex < parser.blockSampleCount - 1) {
                                sampleSizes[sampleIndex] = 0
                                while (true) {
                                    val nextHeaderSize = headerSize + 1
                                    parser.readToBlockScratch(input, nextHeaderSize)
                                    val byteValue = block.data[headerSize].toInt() and 255
                                    sampleSizes[sampleIndex] += byteValue
                                    val sampleSize = sampleSizes[sampleIndex]
                                    headerSize = nextHeaderSize
                                    if (byteValue != 255) {
                                        totalSize += sampleSize
                                        sampleIndex++
                                        break
                                    }
                                }
                            }
                            // The last sample takes whatever remains. With two samples, 1000 bytes
                            // of content, a 1-byte track number, headerSize 6 and 265 bytes
                            // already assigned, it gets 1000 - 1 - 6 - 265 = 728.
                            sampleSizes[parser.blockSampleCount - 1] =
                                contentSize - parser.blockTrackNumberLength - headerSize - totalSize
                        } else {
                            if (lacing != 3) {
                                throw MediaParseException.createMalformed(null, "Unexpected lacing value: $lacing")
                            }
                            // EBML lacing: the first size is a varint, later ones are signed differences.
                            var sampleIndex = 0
                            var totalSize = 0
                            var headerSize = 4
                            while (sampleIndex < parser.blockSampleCount - 1) {
                                sampleSizes[sampleIndex] = 0
                                var readPosition = headerSize + 1
                                parser.readToBlockScratch(input, readPosition)
                                if (block.data[headerSize].toInt() == 0) {
                                    throw MediaParseException.createMalformed(null, "No valid varint length mask found")
                                }
                                var value = 0L
                                var nextHeaderSize = readPosition
                                // The position of the highest set bit gives the varint length: a
                                // set bit at lengthIndex i means i + 1 bytes. That marker bit is
                                // masked off before the following bytes are shifted in, so the
                                // bytes 0x40 then 0x05 give length 2 and value 5.
                                for (lengthIndex in 0 until 8) {
                                    val mask = 1 shl (7 - lengthIndex)
                                    if ((block.data[headerSize].toInt() and mask) == 0) {
                                        continue
                                    }
                                    nextHeaderSize = readPosition + lengthIndex
                                    parser.readToBlockScratch(input, nextHeaderSize)
                                    value = (block.data[headerSize].toInt() and 255 and mask.inv()).toLong()
                                    while (readPosition < nextHeaderSize) {
                                        value = (value shl 8) or (block.data[readPosition].toInt() and 255).toLong()
                                        readPosition++
                                    }
                                    if (sampleIndex > 0) {
                                        // Sizes after the first are signed. The raw value is
                                        // offset by 2^(7n-1) - 1 for an n-byte varint, so a 1-byte
                                        // raw 70 means +7 and a raw 0 means -63.
                                        value -= (1L shl (lengthIndex * 7 + 6)) - 1L
                                    }
                                    break
                                }

                                // The range is checked on the Long before toInt, so an
                                // out-of-range size throws instead of wrapping.
                                if (value < Int.MIN_VALUE || value > Int.MAX_VALUE) {
                                    throw MediaParseException.createMalformed(null, "EBML lacing sample size out of range.")
                                }

                                var sampleSize = value.toInt()
                                if (sampleIndex != 0) {
                                    // Each later size is a difference from the previous sample, so
                                    // a first size of 300 followed by a delta of -20 gives 280.
                                    sampleSize += sampleSizes[sampleIndex - 1]
                                }
                                sampleSizes[sampleIndex] = sampleSize
                                totalSize += sampleSize
                                sampleIndex++
                                headerSize = nextHeaderSize
                            }
                            sampleSizes[parser.blockSampleCount - 1] =
                                contentSize - parser.blockTrackNumberLength - headerSize - totalSize
                        }
                    } else {
                        // Fixed-size lacing: all samples share the remaining bytes evenly.
                        val sampleSize = contentSize - parser.blockTrackNumberLength - 4
                        val count = parser.blockSampleCount
                        Arrays.fill(sampleSizes, 0, count, sampleSize / count)
                    }
                }

                // The relative timecode is a signed 16-bit value because byte 0 keeps its sign
                // when widened. The bytes 0xFF 0xFE give -256 or 254 = -2.
                val timecode =
                    (block.data[0].toInt() shl 8) or
                            (block.data[1].toInt() and 255)
                val clusterTime = parser.clusterTimecodeUs
                // The relative time is scaled to microseconds and added to the cluster time that
                // id 231 set in parseUnsignedElement.
                parser.blockTimeUs = parser.scaleTimecodeToUs(timecode.toLong()) + clusterTime

                // Flag 1 is set for every block on a track of type 2, and for id 163 blocks whose
                // third header byte has its top bit set. All other blocks get 0.
                parser.blockFlags =
                    if (track.type == 2 || id == 163 && (block.data[2].toInt() and 128) == 128) 1 else 0

                // State 2 marks the header as done, so later calls go straight to writing samples
                // starting at blockSampleIndex.
                parser.blockState = 2
                parser.blockSampleIndex = 0
            }

            if (id == 163) {
                // Id 163 writes and commits each sample at once. Sample times step by the track's
                // default duration, converted from nanoseconds to microseconds: sample 2 with a
                // 20,000,000 ns default lands at blockTime + 40,000.
                while (parser.blockSampleIndex < parser.blockSampleCount) {
                    val sampleBytes = parser.writeSampleData(
                        input,
                        track,
                        parser.blockSampleSizes!![parser.blockSampleIndex],
                        false
                    )
                    val blockTime = parser.blockTimeUs
                    parser.commitSampleToOutput(
                        track,
                        parser.blockSampleIndex * track.defaultSampleDurationNs / 1000 + blockTime,
                        parser.blockFlags,
                        sampleBytes,
                        0
                    )
                    parser.blockSampleIndex++
                }
                // The state returns to 0 only after every sample has been committed.
                parser.blockState = 0
                return
            } else {
                // Id 161 only writes sample data and stores the byte counts that writeSampleData
                // returns back into the sizes array. It commits nothing here and leaves blockState
                // at 2, which is the state id 165 needs.
                while (parser.blockSampleIndex < parser.blockSampleCount) {
                    val sampleSizes = parser.blockSampleSizes!!
                    val index = parser.blockSampleIndex
                    sampleSizes[index] = parser.writeSampleData(input, track, sampleSizes[index], true)
                    parser.blockSampleIndex++
                }

                return
            }
        } else if (id == 165) {
            // Outside state 2 this branch reads nothing from input. Extra data is kept only when
            // blockAdditionalId, set by id 238, is 4 and the block's track codec is V_VP9;
            // everything else is skipped.
            if (parser.blockState == 2) {
                val track = tracks.get(parser.blockTrackNumber)
                val additionalId = parser.blockAdditionalId
                val additionalData = parser.blockAdditionalData
                if (additionalId == 4 && "V_VP9" == track!!.codecId) {
                    additionalData.reset(contentSize)
                    input.readFully(additionalData.data, 0, contentSize)
                    return
                }
                input.skipFully(contentSize)
            }
        } else if (id != 16877) {
            if (id != 16981) {
                if (id != 18402) {
                    if (id != 21419) {
                        if (id != 25506) {
                            if (id != 30322) {
                                throw MediaParseException.createMalformed(null, "Unexpected id: $id")
                            } else {
                                parser.assertInTrackEntry(id)
                                parser.currentTrack.projectionData = ByteArray(contentSize)
                                input.readFully(parser.currentTrack.projectionData, 0, contentSize)
                            }
                        } else {
                            parser.assertInTrackEntry(id)
                            parser.currentTrack.codecPrivate = ByteArray(contentSize)
                            input.readFully(parser.currentTrack.codecPrivate, 0, contentSize)
                        }
                    } else {
                        // Up to 4 bytes are right-aligned in a zeroed 4-byte buffer, so shorter
                        // ids read big-endian with leading zeros; the bytes 0x12 0x34 become
                        // 0x00001234.
                        if (contentSize < 0 || contentSize > 4) {
                            throw MediaParseException.createMalformed(null, "Invalid SeekID size: $contentSize")
                        }
                        Arrays.fill(scratch.data, 0.toByte())
                        input.readFully(scratch.data, 4 - contentSize, contentSize)
                        scratch.setPosition(0)
                        parser.seekEntryId = scratch.readUnsignedInt().toInt()
                    }
                } else {
                    // The key bytes are read before the track-entry check, so they are consumed
                    // even if that check fails.
                    val keyId = ByteArray(contentSize)
                    input.readFully(keyId, 0, contentSize)
                    parser.assertInTrackEntry(id)
                    parser.currentTrack.cryptoData =
                        EncryptionData(1, keyId, 0, 0)
                }
            } else {
                parser.assertInTrackEntry(id)
                parser.currentTrack.sampleStrippedBytes = ByteArray(contentSize)
                input.readFully(parser.currentTrack.sampleStrippedBytes, 0, contentSize)
            }
        } else {
            parser.assertInTrackEntry(id)
            val current = parser.currentTrack
            val addIdType = current.blockAddIdType
            // The bytes are kept only when the track's blockAddIdType is one of these two values
            // and skipped otherwise. That type is set by id 16871 in parseUnsignedElement, so it
            // must come before this element in the track entry to take effect.
            if (addIdType != 1685485123 && addIdType != 1685480259) {
                input.skipFully(contentSize)
            } else {
                current.dolbyVisionConfigBytes = ByteArray(contentSize)
                input.readFully(current.dolbyVisionConfigBytes, 0, contentSize)
            }
        }
    }

    /**
     * Applies one unsigned element value. Some ids only check for a supported value and throw on
     * anything else. Some set parser-wide timing or seek fields. The rest set a field of the
     * current track after assertInTrackEntry. Ids not listed are ignored.
     */
    fun parseUnsignedElement(id: Int, value: Long) {
        val parser = this.target as MatroskaParser
        when (id) {
            20529 -> {
                if (value != 0L) {
                    throw MediaParseException.createMalformed(null, "ContentEncodingOrder $value not supported")
                }
            }

            20530 -> {
                if (value != 1L) {
                    throw MediaParseException.createMalformed(null, "ContentEncodingScope $value not supported")
                }
            }

            // Track type 2 makes parseElement set flag 1 on every block of that track.
            131 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.type = value.toInt()
            }

            136 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.flagDefault = value == 1L
            }

            155 -> {
                parser.blockDurationUs = parser.scaleTimecodeToUs(value)
            }

            159 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.channelCount = value.toInt()
            }

            176 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.width = value.toInt()
            }

            179 -> {
                parser.assertInCues(id)
                parser.cueTimesUs.add(parser.scaleTimecodeToUs(value))
            }

            186 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.height = value.toInt()
            }

            215 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.number = value.toInt()
            }

            // The cluster time is added to every block time that parseElement computes afterwards.
            231 -> {
                parser.clusterTimecodeUs = parser.scaleTimecodeToUs(value)
            }

            238 -> {
                parser.blockAdditionalId = value.toInt()
            }

            // Only the first cluster position of a cue point is recorded; later positions in the
            // same cue point are ignored while the flag stays set.
            241 -> if (!parser.seenClusterPositionForCurrentCuePoint) {
                parser.assertInCues(id)
                parser.cueClusterPositions.add(value)
                parser.seenClusterPositionForCurrentCuePoint = true
            }

            251 -> {
                parser.blockHasReferenceBlock = true
            }

            16871 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.blockAddIdType = value.toInt()
            }

            16980 -> {
                if (value != 3L) {
                    throw MediaParseException.createMalformed(null, "ContentCompAlgo $value not supported")
                }
            }

            17029 -> {
                // Versions 1 and 2 are accepted; any other value throws.
                if (value < 1L || value > 2L) {
                    throw MediaParseException.createMalformed(null, "DocTypeReadVersion $value not supported")
                }
            }

            17143 -> {
                if (value != 1L) {
                    throw MediaParseException.createMalformed(null, "EBMLReadVersion $value not supported")
                }
            }

            18401 -> {
                if (value != 5L) {
                    throw MediaParseException.createMalformed(null, "ContentEncAlgo $value not supported")
                }
            }

            18408 -> {
                if (value != 1L) {
                    throw MediaParseException.createMalformed(null, "AESSettingsCipherMode $value not supported")
                }
            }

            21420 -> {
                // Seek positions are stored relative to the start of the segment content; a value
                // of 4000 with content starting at 52 gives 4052.
                parser.seekEntryPosition = value + parser.segmentContentPosition
            }

            21432 -> {
                val result = value.toInt()
                parser.assertInTrackEntry(id)
                // Raw values 0, 1, 3 and 15 map to 0, 2, 1 and 3; any other value leaves
                // stereoMode unchanged.
                if (result == 0) {
                    parser.currentTrack.stereoMode = 0
                } else if (result == 1) {
                    parser.currentTrack.stereoMode = 2
                } else if (result == 3) {
                    parser.currentTrack.stereoMode = 1
                } else if (result == 15) {
                    parser.currentTrack.stereoMode = 3
                }
            }

            21680 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.displayWidth = value.toInt()
            }

            21682 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.displayUnit = value.toInt()
            }

            21690 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.displayHeight = value.toInt()
            }

            21930 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.flagForced = value == 1L
            }

            21938 -> {
                parser.assertInTrackEntry(id)
                // Setting bits per channel also marks the track as having color info.
                parser.currentTrack.hasColorInfo = true
                parser.currentTrack.bitsPerChannel = value.toInt()
            }

            21945 -> {
                val result = value.toInt()
                parser.assertInTrackEntry(id)
                // Raw 1 stores 2 and raw 2 stores 1; other values leave colorRange unchanged.
                if (result == 1) {
                    parser.currentTrack.colorRange = 2
                } else if (result == 2) {
                    parser.currentTrack.colorRange = 1
                }
            }

            21946 -> {
                parser.assertInTrackEntry(id)
                val colorTransfer: Int = ColorMapper.toColorTransfer(value.toInt())
                // An unmapped value, for which ColorMapper returns -1, leaves colorTransfer
                // unchanged, and unlike id 21947 this id never sets hasColorInfo.
                if (colorTransfer != -1) {
                    parser.currentTrack.colorTransfer = colorTransfer
                } else {
                    return
                }
            }

            21947 -> {
                parser.assertInTrackEntry(id)
                // hasColorInfo is set before the mapping, so even an unmapped color space marks
                // the track.
                parser.currentTrack.hasColorInfo = true
                val colorSpace: Int = ColorMapper.toColorSpace(value.toInt())
                if (colorSpace != -1) {
                    parser.currentTrack.colorSpace = colorSpace
                } else {
                    return
                }
            }

            21948 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.maxContentLuminance = value.toInt()
            }

            21949 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.maxFrameAverageLuminance = value.toInt()
            }

            21998 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.maxBlockAdditionId = value.toInt()
            }

            22186 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.codecDelayNs = value
            }

            22203 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.seekPreRollNs = value
            }

            25188 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.audioBitDepth = value.toInt()
            }

            30114 -> {
                parser.discardPadding = value
            }

            30321 -> {
                parser.assertInTrackEntry(id)
                val result = value.toInt()
                // Values 0 to 3 are stored unchanged; any other value leaves projectionType as it
                // was.
                if (result == 0) {
                    parser.currentTrack.projectionType = 0
                } else if (result == 1) {
                    parser.currentTrack.projectionType = 1
                } else if (result == 2) {
                    parser.currentTrack.projectionType = 2
                } else if (result == 3) {
                    parser.currentTrack.projectionType = 3
                }
            }

            2352003 -> {
                parser.assertInTrackEntry(id)
                // parseElement multiplies this duration by the sample index to spread the samples
                // of an id-163 block in time.
                parser.currentTrack.defaultSampleDurationNs = value.toInt()
            }

            2807729 -> {
                parser.timecodeScale = value
            }

            else -> {}
        }
    }
}
