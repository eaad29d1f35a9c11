package recorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaFormat
import android.media.MediaRecorder

import java.io.File

/** Where and how to record: a file path, the sample rate and the channel count. */
class RecordConfig(val path: String, val sampleRate: Int, val channels: Int)

class OutputSettings(val file: File)

class OutputFileOptions(val settings: OutputSettings)

class Recording {
    var closed = false
    var status = 0
}

class Recorder {
    lateinit var inProgressRecording: Recording
    var finalizeStatus = 0
    var pendingError: Throwable? = null

    /** Closes the in-progress recording with [status]. */
    fun finalizeRecording(status: Int) {
        inProgressRecording.status = status
        inProgressRecording.closed = true
    }
}

/** Records from the microphone with the config's rate and channels in the format's PCM encoding. */
class AudioCapture(config: RecordConfig, format: MediaFormat) {
    private val channelMask = if (config.channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
    private val encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING)
    private val bufferSize = AudioRecord.getMinBufferSize(config.sampleRate, channelMask, encoding)
    val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate, channelMask, encoding, bufferSize)

    /** What was read, empty when nothing was. */
    fun read(): ByteArray {
        val buffer = ByteArray(bufferSize)
        return buffer.copyOf(maxOf(audioRecord.read(buffer, 0, bufferSize), 0))
    }
}

enum class RecordState(val value: Int) { PAUSE(0), RECORD(1), STOP(2) }

/** Hears the recording's state and errors; the caller hands it in. */
interface StateListener {
    fun onStateChanged(state: RecordState)
    fun onError(e: Exception)
}
