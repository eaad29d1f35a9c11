/*
 * Checks the recording session, stream handlers, recorder, encoder and storage paths reached
 * through TaskRunner and TaggedHolder. The test class itself serves as both StateListener and
 * EventSink. States and errors go to the blocking queue heard so that the background recording
 * thread can be awaited with timeouts, while sink events collect in got in call order.
 * ShadowAudioRecord and ShadowStatFs let the test supply the audio data and free space.
 */
package app.tasks

import android.os.SystemClock
import app.media.TaggedHolder
import encoder.*
import encoding.*
import java.io.File
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*
import recorder.*
import recorder.RecordState.*
import streams.*

@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest : StateListener, EventSink {
    // Being thread-safe, the queue lets states posted from the recording thread reach the test;
    // next waits up to five seconds for each one.
    private val heard = LinkedBlockingQueue<Any>()
    private val got = mutableListOf<Any?>()

    override fun onStateChanged(state: RecordState) { heard.add(state) }
    override fun onError(e: Exception) { heard.add(e) }
    override fun success(event: Any?) { got.add(event) }
    override fun error(code: String, message: String?, details: Any?) { got.addAll(listOf(code, message, details)) }

    private fun next() = heard.poll(5, SECONDS)
    // The values 11025 and 2 become the capture's sample rate and channel count, which
    // recordsPcmWhileActive checks.
    private fun session(path: String) = RecordingSession(RecordConfig(path, 11025, 2), RecordController(this))

    @Test
    fun recordsPcmWhileActive() {
        val chunks = SynchronousQueue<ByteArray>()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Copies whichever chunk a test has offered into the read buffer and returns its size,
            // or returns 0 when none is waiting.
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean) = chunks.poll()?.also { it.copyInto(b, off) }?.size ?: 0
        })
        val file = File.createTempFile("rec", null)
        val session = session(file.path)
        val latch = CountDownLatch(1)
        // The session runs on its own thread and counts the latch down once it has started, before
        // any audio is offered.
        Thread(TaskRunner(0, session, latch)).start()
        assertTrue(latch.await(5, SECONDS))
        // A SynchronousQueue offer succeeds only when a read takes the chunk, which proves the
        // session is reading.
        assertTrue(chunks.offer(byteArrayOf(1, 2, 3), 5, SECONDS))
        // Pausing yields RECORD and then PAUSE, and no further state arrives within 200 ms while
        // paused.
        session.paused.set(true)
        assertEquals(RECORD to PAUSE, next() to next())
        assertNull(heard.poll(200, MILLISECONDS))
        // Clearing active and then releasing the resume permit wakes the paused loop, which then
        // stops and reports STOP.
        session.active.set(false)
        session.resumeSignal.release()
        assertEquals(STOP, next())
        // Only the one chunk is written. Afterwards the audio record still reports the configured
        // rate and channels.
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
        with(session.capture!!.audioRecord) { assertEquals(listOf(11025, 2, 2, 0), listOf(sampleRate, channelCount, audioFormat, state)) }
    }

    @Test
    fun failedStartGoesToController() {
        val latch = CountDownLatch(1)
        // A path inside a missing directory makes the start fail. The latch is still released, and
        // the controller reports the exception before STOP.
        TaskRunner(0, session("/no/dir/a"), latch).run()
        assertEquals(listOf(0L, true, STOP), listOf(latch.count, heard.poll() is Exception, heard.poll()))
    }

    @Test
    fun handlersPassEventsToSink() {
        val (bytes, e) = byteArrayOf(5) to Exception("e")
        // A null sink drops everything. With this class as the sink, bytes pass through, STOP
        // arrives as 2, and an error arrives as code -1 with its message and the exception as
        // details.
        for (sink in listOf(null, this)) {
            TaskRunner(1, AudioDataStreamHandler().apply { eventSink = sink }, bytes).run()
            val states = RecordStateStreamHandler().apply { eventSink = sink }
            TaskRunner(2, states, STOP).run()
            TaskRunner(3, states, e).run()
        }
        assertEquals(listOf(bytes, 2, "-1", "e", e), got)
    }

    @Test
    fun recorderFinalizesRecording() {
        val t = Exception()
        // After onSuccess and then onFailure, the first recording's status equals the
        // finalizeStatus of 3. A later failure with no pending error sets 8.
        val recorder = Recorder().apply { finalizeStatus = 3; inProgressRecording = Recording() }
        val holder = TaggedHolder(recorder, 11).apply { onSuccess(null); onFailure(t) }
        fun failed() = Recording().also { recorder.inProgressRecording = it; holder.onFailure(t) }.status
        assertEquals(listOf(3, 8), listOf(recorder.inProgressRecording.status, failed()))
        // With pendingError set, a failure sets the status to 6.
        recorder.pendingError = t
        assertEquals(6, failed())
        // A recorder with no recording in progress lets the failure out as a RuntimeException.
        assertThrows(RuntimeException::class.java) { TaggedHolder(Recorder(), 11).onFailure(t) }
    }

    @Test
    fun failedConfigReleasesSession() {
        assertTrue(VideoEncoderSession().also { TaggedHolder(it, 12).onFailure(Exception()) }.released)
    }

    @Test
    fun encoderSubmitsEndOfStream() {
        // The executor runs work inline, so callbacks land in got before each call returns.
        val core = TaggedHolder(EncoderCore({ it.run() }) { c, m, t -> got.addAll(listOf(c, m, t)) }, 0)
        val buffer = InputBuffer {}
        // A submitted buffer is marked end of stream and stamped with uptimeMillis times 1000.
        // Submitting the same buffer again throws.
        core.onSuccess(buffer)
        assertEquals(SystemClock.uptimeMillis() * 1000 to true, buffer.presentationTimeUs to buffer.endOfStream)
        assertThrows(IllegalStateException::class.java) { core.onSuccess(buffer) }
        // Reflection is used because CodecException has no public constructor.
        val codec = android.media.MediaCodec.CodecException::class.java.declaredConstructors.first { it.parameterCount == 3 }
            .apply { isAccessible = true }.newInstance(0, 0, "codec") as Exception
        val e = Exception("e")
        // A CodecException reaches the callback as code 1 with its message, and other errors as 0.
        // A failure to acquire a buffer reports 0 with a fixed message.
        for (error in listOf(codec, e)) core.onSuccess(InputBuffer { throw error })
        core.onFailure(e)
        assertEquals(listOf(1, "codec", codec, 0, "e", e, 0, "Unable to acquire InputBuffer.", e), got)
    }

    @Test
    fun availableBytesOfFolder() {
        fun available(path: String) = TaggedHolder(OutputFileOptions(OutputSettings(File(path)))).availableBytes()
        // /out is registered with 2 available blocks, so a file under it reports the size of 2
        // blocks. A bare file name with no registered stats gives Long.MAX_VALUE and logs a single
        // warning.
        ShadowStatFs.registerStats("/out", 9, 9, 2)
        assertEquals(2L * ShadowStatFs.BLOCK_SIZE, available("/out/a"))
        assertEquals(Long.MAX_VALUE, available("a.mp4"))
        assertEquals(android.util.Log.WARN, ShadowLog.getLogsForTag("OutputStorageImpl").single().type)
    }
}
