/*
 * Produces raw PCM output. EncoderFactory pairs a raw-audio MediaFormat, set to 16-bit PCM at the
 * config's sample rate and channel count, with an AudioEncoder for config.path. AudioEncoder opens
 * the file on start and appends each encode call's bytes unchanged. Stop closes and clears the
 * stream, so a second stop does nothing.
 */
package encoder

import android.media.AudioFormat
import android.media.MediaFormat

import app.tasks.RecordingSession

import recorder.RecordConfig

import java.io.FileOutputStream

/** Writes the PCM it is given to the file at [path]. */
class AudioEncoder(private val path: String) {
    private var output: FileOutputStream? = null

    fun start() {
        output = FileOutputStream(path)
    }

    fun encode(pcm: ByteArray) {
        output!!.write(pcm)
    }

    fun stop() {
        output?.close()
        output = null
    }
}

class EncoderFactory {
    fun createEncoder(config: RecordConfig, session: RecordingSession): Pair<AudioEncoder, MediaFormat> {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, config.sampleRate, config.channels)
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        return Pair(AudioEncoder(config.path), format)
    }
}

class VideoEncoderSession {
    var released = false

    fun release() {
        released = true
    }
}
