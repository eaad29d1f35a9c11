package capture

import android.graphics.Bitmap

import androidx.concurrent.futures.k

import camera.CapturedImage
import camera.ImageCaptureException
import camera.SavedImageResult

import java.util.concurrent.Executor

/** The caller's callback for one picture. */
interface CaptureCallback {
    fun onImageCaptured(image: CapturedImage)
    fun onImageSaved(result: SavedImageResult)
    fun onPostviewBitmapAvailable(bitmap: Bitmap?)
    fun onError(exception: ImageCaptureException)
}

class TakePictureRequest(val callbackExecutor: Executor, val callback: CaptureCallback?)

/** A picture being taken; [captureResult] completes when the capture result arrives. */
class PendingCapture(val takePictureRequest: TakePictureRequest) {
    var aborted = false
    var complete = false
    val captureResult = k()

    fun markComplete() {
        complete = true
    }
}

class CaptureResultListener(val pendingCapture: PendingCapture)

/** Hands the image to the request's callback. */
class ImageDeliveryTask(private val request: TakePictureRequest, private val image: CapturedImage) : Runnable {
    override fun run() = request.callback!!.onImageCaptured(image)
}

class RequestTracker {
    val requests = ArrayList<PendingCapture>()
}
