package core

import androidx.concurrent.futures.k
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import logging.Logger

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

class EncryptionData(val cryptoMode: Int, val key: ByteArray, val encryptedBlocks: Int, val clearBlocks: Int)

/** Bytes read in order; the end of input throws EOFException. */
class InputSource(stream: InputStream) {
    private val input = DataInputStream(stream)

    fun readFully(target: ByteArray, offset: Int, length: Int) = input.readFully(target, offset, length)

    fun skipFully(n: Int) {
        var left = n
        while (left > 0) {
            val skipped = input.skipBytes(left)
            if (skipped <= 0) throw EOFException()
            left -= skipped
        }
    }
}

class CameraInfoImpl {
    private val cameraState = MutableLiveData<Any?>()

    fun getCameraState(): MutableLiveData<Any?> = cameraState
}

class CameraInternal(private val cameraInfo: CameraInfoImpl) {
    fun getCameraInfo(): CameraInfoImpl = cameraInfo
}

/** Observes a camera's state; the caller hands it in. */
interface StateObserver : Observer<Any?>

class CameraRepository {
    val lock = Any()
    val releasingCameras = HashSet<CameraInternal>()
    var releaseCompleter: k? = null
    var releaseFuture: Future<Any?>? = null
}

/** Gets data or an error; the caller hands it in. */
interface DataObserver {
    fun onNewData(value: Any?)
    fun onError(t: Throwable)
}

/** Takes a value; the caller hands it in. */
interface ResultConsumer {
    fun accept(value: Any?)
}

/** A result or an error; reading [value] throws ExecutionException for an error. */
class StateValue(private val result: Any?, private val error: Throwable? = null) {
    val value: Any?
        get() = if (error != null) throw ExecutionException(error) else result
}

class ObserverNotification(val state: StateValue)

class ObserverAdapter(private val callback: (Any?) -> Unit, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) = callback(value)
}

/** A surface whose [terminationFuture] completes once it is closed. */
class DeferrableSurface {
    val lock = Any()
    var closed = false
    var useCount = 0
    val terminationFuture = CompletableFuture<Any?>()

    init {
        usedCount.incrementAndGet()
        totalCount.incrementAndGet()
    }

    fun close() {
        synchronized(lock) { closed = true }
        terminationFuture.complete(null)
    }

    fun logSurfaceCounts(used: Int, total: Int, message: String) {
        Logger.debug("DeferrableSurface", "$message[total_surfaces=$total, used_surfaces=$used]($this)")
    }

    companion object {
        val usedCount = AtomicInteger(0)
        val totalCount = AtomicInteger(0)
    }
}
