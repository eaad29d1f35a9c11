package encoding

import android.os.SystemClock

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** The encoder's clock. */
class TimeSource {
    fun nowUs(): Long = SystemClock.uptimeMillis() * 1000
}

/** An encoder's core; errors go to the listener it was made with. */
class EncoderCore(val executor: Executor, private val errorListener: (Int, String?, Throwable) -> Unit) {
    val timeSource = TimeSource()

    fun reportError(code: Int, message: String?, throwable: Throwable) = errorListener(code, message, throwable)
}

/** A buffer that [submit] hands once to [queue]; [completionFuture] tells how that went. */
class InputBuffer(private val queue: (InputBuffer) -> Unit) {
    var presentationTimeUs = 0L
    var endOfStream = false
    val submitted = AtomicBoolean(false)
    val completionFuture = CompletableFuture<Any?>()

    fun setPresentationTime(us: Long) {
        presentationTimeUs = us
    }

    fun submit() {
        if (!submitted.compareAndSet(false, true)) return
        try {
            queue(this)
            completionFuture.complete(null)
        } catch (e: Exception) {
            completionFuture.completeExceptionally(e)
        }
    }
}
