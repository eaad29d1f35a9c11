package app.tasks

import encoder.AudioEncoder
import encoder.EncoderFactory

import recorder.AudioCapture
import recorder.RecordConfig
import recorder.RecordState
import recorder.StateListener

import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

class RecordController(val stateListener: StateListener) {
    fun onError(e: Exception) = stateListener.onError(e)
}

/** One recording; the caller clears [active] to end it and sets [paused] to pause it. */
class RecordingSession(val config: RecordConfig, val controller: RecordController) {
    var capture: AudioCapture? = null
    var encoder: AudioEncoder? = null
    val active = AtomicBoolean(true)
    val paused = AtomicBoolean(false)
    val resumeSignal = Semaphore(0)

    fun encoderFactory() = EncoderFactory()

    fun onStarted() = controller.stateListener.onStateChanged(RecordState.RECORD)

    fun isActive() = active.get()

    /** Ends capture and encoder and reports STOP. */
    fun release() {
        capture?.audioRecord?.release()
        encoder?.stop()
        controller.stateListener.onStateChanged(RecordState.STOP)
    }
}
