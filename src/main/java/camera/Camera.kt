/*
 * Holds small camera-side types. CameraExecutor hands each command straight to its
 * ExecutorService. CaptureSession.release and CapturedImage.close only set a closed flag.
 * CameraRuntime and ImageCaptureAdapter bundle the pieces they are given.
 */
package camera

import android.os.HandlerThread

import components.Coordinator

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** Runs commands on [executorService]; [lock] guards its shutdown. */
class CameraExecutor(val lock: Any, val executorService: ExecutorService) : Executor {
    override fun execute(command: Runnable) = executorService.execute(command)
}

class CaptureResultAdapter {
    /**
     * Nothing here synchronizes the four ArrayLists or pendingCount, and lock is the monitor kept
     * alongside them.
     */
    val lock = Any()
    val requests = ArrayList<Any?>()
    val results = ArrayList<Any?>()
    val images = ArrayList<Any?>()
    val metadata = ArrayList<Any?>()
    var pendingCount = 0
}

class ImageCaptureAdapter(val captureResultAdapter: CaptureResultAdapter, val coordinator: Coordinator)

class CameraRuntime(
    val imageCaptureAdapter: ImageCaptureAdapter,
    val schedulerThread: HandlerThread?,
    val executor: Executor?
)

class CaptureSession {
    var closed = false

    fun release() {
        closed = true
    }
}

/** Hears use case events; the caller hands it in. */
interface UseCaseListener {
    fun onEvent(event: UseCaseEvent)
}

class UseCaseEvent

class CameraEvent

class SavedImageResult

class ImageCaptureException(message: String?) : Exception(message)

class CapturedImage : AutoCloseable {
    var closed = false

    /**
     * Repeated close calls only set the flag again.
     */
    override fun close() {
        closed = true
    }
}
