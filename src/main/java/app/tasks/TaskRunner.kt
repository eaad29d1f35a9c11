/*
 * Runs one of many small jobs, chosen by an integer kind, on whatever thread executes it. The
 * target and argument are cast to the types that kind expects, so a wrong pairing fails with a
 * ClassCastException at the cast. The jobs cover an audio record-and-encode loop, pushing data to
 * stream sinks, tearing down a camera runtime, delivering capture results, notifying observers and
 * attaching live-data sources. Capture results take two hops: kinds 11 to 13 run first, then post
 * new TaskRunner instances of kinds 15 to 17 to the request's callback executor, where the user
 * callback is invoked.
 */
package app.tasks

import camera.CameraExecutor
import camera.CameraRuntime
import camera.UseCaseListener
import camera.CaptureSession
import camera.UseCaseEvent
import camera.ImageCaptureException
import camera.CapturedImage
import camera.CameraEvent
import camera.SavedImageResult

import source.MediaPeriod

import extractor.SeekMap
import extractor.UnseekableSeekMap

import capture.CaptureResultListener
import capture.PendingCapture
import capture.ImageDeliveryTask
import capture.RequestTracker
import capture.TakePictureRequest

import checks.Preconditions

import core.CameraInfoImpl
import core.CameraInternal
import core.CameraRepository
import core.ObserverNotification
import core.DeferrableSurface
import core.ResultConsumer
import core.ObserverAdapter
import core.StateValue
import core.DataObserver
import core.StateObserver

import live.MergedLiveData
import live.SourceCallback
import logging.Logger

import streams.AudioDataStreamHandler
import streams.RecordStateStreamHandler

import results.ResultHolder

import observable.LiveDataObservable

import background.BackgroundTask

import recorder.AudioCapture
import recorder.RecordState

import encoder.AudioEncoder

import android.app.job.JobParameters
import android.graphics.Bitmap
import android.media.MediaFormat

import androidx.concurrent.futures.k
import androidx.lifecycle.F_2
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService

import java.util.ArrayList
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

import events.AppEvent

/**
 * The kind selects the branch in run, and target and argument are fixed at construction. Any kind
 * other than 0 to 28 is treated as a BackgroundTask paired with a CountDownLatch.
 */
class TaskRunner(val kind: Int, val target: Any, val argument: Any?) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                target as RecordingSession
                val controller = target.controller
                // A waiting starter is released once the encoder has started, or through the
                // finally block if setup throws; a second countDown on a latch already at zero has
                // no effect.
                val latch = argument as CountDownLatch
                try {
                    val factory = target.encoderFactory()
                    // The pair's first element becomes the encoder and its second the MediaFormat;
                    // the format is passed to AudioCapture so that the capture is built with the
                    // format the factory returned for this encoder.
                    val pair = factory.createEncoder(
                        target.config,
                        target
                    )
                    val sink = pair.first as AudioEncoder
                    val format = pair.second as MediaFormat
                    target.capture = AudioCapture(target.config, format)
                    // Recording starts, then the encoder starts, and only then are onStarted and
                    // the latch signalled, so a released waiter sees a running capture and
                    // encoder.
                    target.capture!!.audioRecord.startRecording()
                    target.encoder = sink
                    target.encoder!!.start()
                    target.onStarted()
                    latch.countDown()
                    // Read and encode audio until the session ends; block while paused.
                    while (target.isActive()) {
                        // Pausing is checked only once an encoder exists. PAUSE is reported, then
                        // the thread blocks on resumeSignal until it is released. The continue
                        // rechecks isActive, so a session ended while paused exits without another
                        // read.
                        if (target.encoder != null && target.paused.get()) {
                            controller.stateListener.onStateChanged(RecordState.PAUSE)
                            target.resumeSignal.acquire()
                            continue
                        }
                        val buffer = target.capture!!.read()
                        // An empty read is skipped, so the encoder is never handed a zero-length
                        // buffer; the loop simply reads again.
                        if (buffer.size == 0) {
                            continue
                        }
                        target.encoder!!.encode(buffer)
                    }
                } catch (th: Exception) {
                    // Any exception from setup or from the loop goes to the controller; release in
                    // the finally block runs on both the normal and the failing path.
                    controller.onError(th)
                } finally {
                    latch.countDown()
                    target.release()
                }
            }
            1 -> {
                target as AudioDataStreamHandler
                val bytes: ByteArray = argument as ByteArray
                // With no eventSink attached, the bytes are dropped without error.
                target.eventSink?.success(bytes)
            }
            2 -> {
                target as RecordStateStreamHandler
                val state = argument as RecordState
                // The sink receives the state's value rather than the RecordState itself.
                target.eventSink?.success(state.value)
            }
            3 -> {
                target as RecordStateStreamHandler
                val exception = argument as Exception
                // The error code is always "-1"; the message comes from the exception and may be
                // null.
                target.eventSink?.error(
                    "-1",
                    exception.message,
                    exception
                )
            }
            4 -> {
                target as AppEvent
                val consumer = argument as ResultConsumer
                consumer.accept(target)
            }
            5 -> {
                target as CameraRuntime
                val completer = argument as k

                val imageCaptureAdapter = target.imageCaptureAdapter
                val captureResultAdapter = imageCaptureAdapter.captureResultAdapter
                // All four collections and the pending count are reset together under the
                // adapter's lock, so another holder of that lock never sees them partly cleared.
                synchronized(captureResultAdapter.lock) {
                    captureResultAdapter.requests.clear()
                    captureResultAdapter.results.clear()
                    captureResultAdapter.images.clear()
                    captureResultAdapter.metadata.clear()
                    captureResultAdapter.pendingCount = 0
                }

                // The coordinator is shut down before the scheduler thread quits.
                imageCaptureAdapter.coordinator.shutdown()
                val thread = target.schedulerThread
                // With no scheduler thread, nothing further is shut down. Only an executor that is
                // a CameraExecutor is shut down, and the isShutdown check under its lock keeps
                // shutdown from being repeated.
                if (thread != null) {
                    val executor: Executor? = target.executor
                    if (executor is CameraExecutor) {
                        synchronized(executor.lock) {
                            if (!executor.executorService.isShutdown) {
                                executor.executorService.shutdown()
                            }
                        }
                    }
                    thread.quit()
                }
                completer.b(null)
            }
            6 -> {
                target as CaptureSession
                val next: CaptureSession? = argument as CaptureSession?
                target.release()
                // The second session is optional; when present it is released after the first.
                if (null != next) {
                    next.release()
                }
            }
            7 -> {
                target as CameraEvent
                val consumer: ResultConsumer = argument as ResultConsumer
                consumer.accept(target)
            }
            8 -> {
                target as UseCaseListener
                val event = argument as UseCaseEvent
                target.onEvent(event)
            }
            9 -> {
                target as MediaPeriod

                val seekMap: SeekMap = argument as SeekMap
                // -9223372036854775807L marks an unset duration.
                val effectiveSeekMap: SeekMap =
                    if (target.metadataHeaders == null) seekMap else UnseekableSeekMap(-9223372036854775807L)
                // When metadataHeaders is set, the stored map is an UnseekableSeekMap, but
                // durationUs and the seekability reported below still come from the incoming map.
                target.seekMap = effectiveSeekMap

                target.durationUs = seekMap.getDurationUs()

                // For example, if the length is not known and the map's duration equals the unset
                // marker, isLive is true and dataType becomes 7; otherwise dataType is 1.
                target.isLive = !target.isLengthKnown && (seekMap.getDurationUs() == -9223372036854775807L)

                target.dataType =
                    if (target.isLive) 7 else 1

                // An already prepared period reports the refreshed info to its listener; otherwise
                // maybeFinishPrepare is called.
                if (target.prepared) {
                    target.listener.onSourceInfoRefreshed(
                        target.durationUs, seekMap.isSeekable(), target.isLive
                    )
                } else {
                    target.maybeFinishPrepare()
                }
            }
            10 -> {
                target as CaptureResultListener
                val currentRequest = target.pendingCapture
                val image = argument as CapturedImage
                com.bumptech.glide.c_2.e()
                // An aborted request only has its image closed; nothing is delivered.
                if (currentRequest.aborted) {
                    image.close()
                } else {
                    // The captureResult future must already be done; otherwise checkState throws
                    // with the given message before anything is delivered.
                    Preconditions.checkState(
                        currentRequest.captureResult.future.isDone(),
                        "onImageCaptured() must be called before onFinalResult()"
                    )
                    // The request is marked complete before the image is handed to the callback
                    // executor inside an ImageDeliveryTask.
                    currentRequest.markComplete()
                    val request: TakePictureRequest = currentRequest.takePictureRequest
                    request.callbackExecutor.execute(ImageDeliveryTask(request, image))
                }
            }
            11 -> {
                target as CaptureResultListener
                val currentRequest = target.pendingCapture
                val result = argument as SavedImageResult
                com.bumptech.glide.c_2.e()
                if (!currentRequest.aborted) {
                    val future = currentRequest.captureResult.future
                    Preconditions.checkState(
                        future.isDone(),
                        "onImageCaptured() must be called before onFinalResult()"
                    )
                    currentRequest.markComplete()
                    val request: TakePictureRequest = currentRequest.takePictureRequest
                    // Delivery of the saved result continues in kind 16 on the request's callback
                    // executor.
                    request.callbackExecutor.execute(TaskRunner(16, request, result))
                }
            }
            12 -> {
                target as CaptureResultListener
                val currentRequest = target.pendingCapture
                val bitmap = argument as Bitmap?
                com.bumptech.glide.c_2.e()
                // The postview bitmap is forwarded without checkState or markComplete, so the
                // request is not completed by this branch.
                if (!currentRequest.aborted) {
                    val request: TakePictureRequest = currentRequest.takePictureRequest
                    request.callbackExecutor.execute(TaskRunner(15, request, bitmap))
                }
            }
            13 -> {
                target as CaptureResultListener
                val currentRequest = target.pendingCapture
                val exc = argument as ImageCaptureException
                com.bumptech.glide.c_2.e()
                if (!currentRequest.aborted) {
                    Preconditions.checkState(
                        currentRequest.captureResult.future.isDone(),
                        "onImageCaptured() must be called before onFinalResult()"
                    )
                    currentRequest.markComplete()
                    com.bumptech.glide.c_2.e()
                    val request: TakePictureRequest = currentRequest.takePictureRequest
                    // The error is delivered by kind 17 on the callback executor.
                    request.callbackExecutor.execute(TaskRunner(17, request, exc))
                }
            }
            14 -> {
                target as RequestTracker

                val request = argument as PendingCapture
                target.requests.remove(request)
            }
            15 -> {
                target as TakePictureRequest
                val image: Bitmap? = argument as Bitmap?
                if (target.callback != null) {
                    target.callback!!.onPostviewBitmapAvailable(image)
                }
            }
            16 -> {
                target as TakePictureRequest
                val result = argument as SavedImageResult
                val callback =
                    target.callback
                // requireNonNull throws a NullPointerException if either the callback or the
                // result is null, before onImageSaved is reached.
                Objects.requireNonNull(callback)
                Objects.requireNonNull(result)
                callback!!.onImageSaved(result)
            }
            17 -> {
                target as TakePictureRequest
                val exception = argument as ImageCaptureException
                // A missing callback throws instead of dropping the error.
                if (target.callback == null) {
                    throw IllegalStateException("One and only one callback is allowed.")
                }
                target.callback!!.onError(exception)
            }
            18 -> {
                target as ResultHolder
                val arrayList: ArrayList<*> = argument as ArrayList<*>
                target.result.success(arrayList)
            }
            19 -> {
                target as CameraInternal
                @Suppress("UNCHECKED_CAST")
                val observer = argument as Observer<Any?>
                target.getCameraInfo().getCameraState().removeObserver(observer)
            }
            20 -> {
                target as CameraInfoImpl
                val observer = argument as StateObserver
                target.getCameraState().observeForever(observer)
            }
            21 -> {
                target as CameraRepository
                val camera = argument as CameraInternal
                // The lock guards releasingCameras. Only the removal that empties the set uses
                // releaseCompleter and then clears it and releaseFuture. For example, with two
                // cameras releasing, the first removal leaves one camera and does nothing more;
                // the second empties the set and triggers completion.
                synchronized(target.lock) {
                    target.releasingCameras.remove(camera)
                    if (target.releasingCameras.isEmpty()) {
                        target.releaseCompleter!!.b(null)
                        target.releaseCompleter = null
                        target.releaseFuture = null
                    }
                }
            }
            22 -> {
                target as ObserverNotification
                val observer = argument as DataObserver
                // Only ExecutionException and InterruptedException are routed to observer.onError;
                // any other exception from onNewData propagates out of run.
                try {
                    observer.onNewData(
                        target.state.value
                    )
                } catch (e: ExecutionException) {
                    observer.onError(e)
                } catch (e: InterruptedException) {
                    observer.onError(e)
                }
            }
            23 -> {
                target as DeferrableSurface
                val stackTraceString = argument as String

                try {
                    // get blocks until the termination future finishes. On success, the used count
                    // is decremented and logged together with the total count.
                    target.terminationFuture.get()
                    target.logSurfaceCounts(
                        DeferrableSurface.usedCount.decrementAndGet(),
                        DeferrableSurface.totalCount.get(),
                        "Surface terminated"
                    )
                } catch (exception: Exception) {
                    // On failure, a warning is logged that includes the caller-supplied stack
                    // trace string. An IllegalArgumentException is then thrown, carrying closed
                    // and useCount read under target's lock and wrapping the original exception.
                    Logger.warn(
                        "DeferrableSurface",
                        "Unexpected surface " +
                                "termination for " + target.toString() + "\nStack Trace:\n" + stackTraceString
                    )
                    synchronized(target.lock) {
                        throw IllegalArgumentException(
                            String.format(
                                "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", target, target.closed, target.useCount
                            ), exception
                        )
                    }
                }
            }
            24 -> {
                target as Map.Entry<*, *>
                val stateValue = argument as StateValue
                (target.key as DataObserver).onNewData(
                    stateValue.value
                )
            }
            25 -> {
                target as LiveDataObservable
                val observer = argument as DataObserver
                val currentValue =
                    target.liveData.value
                // A null current value leaves the observer uncalled; otherwise it receives the
                // value inside the stored holder.
                if (currentValue != null) {
                    observer.onNewData(
                        currentValue.value
                    )
                }
            }
            26 -> {
                target as LiveDataObservable
                val completer = argument as k
                val currentValue =
                    target.liveData.value
                // The completer gets an IllegalStateException through c when there is no value
                // yet, and the held value through b otherwise.
                if (currentValue == null) {
                    completer.c(
                        IllegalStateException("Observable has not yet been initialized with a value.")
                    )
                } else {
                    completer.b(
                        currentValue.value
                    )
                }
            }
            27 -> {
                target as JobInfoSchedulerService
                val jobParameters = argument as JobParameters
                // Passing false to jobFinished tells the Android job scheduler not to reschedule
                // this job.
                target.jobFinished(jobParameters, false)
            }
            28 -> {
                target as MergedLiveData
                val source: LiveData<*>? = argument as LiveData<*>?
                val observer: ObserverAdapter = ObserverAdapter(
                    SourceCallback(
                        target, 0
                    ), 1
                )
                // A null source throws here, after the adapter has already been built.
                if (source == null) {
                    throw NullPointerException("source cannot be null")
                }
                val forwarder = F_2<Any?>(source, observer)
                // putIfAbsent returns the stored forwarder when the source is already present.
                // That case throws unless the stored entry's b is this very observer instance,
                // compared by identity.
                val existing: F_2<*>? = target.sources.putIfAbsent(source, forwarder)
                if (null != existing && existing.b !== observer) {
                    throw IllegalArgumentException("This source was already added with the different observer")
                } else if (existing != null) {
                } else if (target.hasActiveObservers()) {
                    // Only a newly inserted source is attached, and only while target has active
                    // observers.
                    source.observeForever(forwarder)
                }
            }
            else -> {
                target as BackgroundTask
                val countDownLatch: CountDownLatch = argument as CountDownLatch
                try {
                    // The latch is counted down even if the task throws, so a waiter is released
                    // while the exception still propagates.
                    target.run()
                } finally {
                    countDownLatch.countDown()
                }
            }
        }
    }
}
