/*
 * Drives TaskRunner over capture listeners, sessions, events, camera state and surfaces, checking
 * where each kind code sends its target and argument. A single seen list implements every callback
 * interface involved, so whichever path fires, its value lands there and order can be compared in
 * one assertion. Capture deliveries go through a request whose executor only appends to queued, so
 * nothing reaches seen until a test runs the queued Runnables by hand.
 */
package app.tasks

import android.graphics.Bitmap
import android.os.HandlerThread
import androidx.concurrent.futures.k
import camera.*
import capture.*
import components.Coordinator
import core.*
import events.AppEvent
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CameraTasksTest {
    private val queued = ArrayList<Runnable>()
    /**
     * Holds one argument per capture kind: 10 an image, 11 a saved result, 12 a null bitmap and 13
     * an error. The map keeps insertion order, so args.values lines up with the order in which
     * deliveries reach seen.
     */
    private val args = mapOf(10 to CapturedImage(), 11 to SavedImageResult(), 12 to null, 13 to ImageCaptureException("x"))
    private val seen = object : ArrayList<Any?>(), CaptureCallback, ResultConsumer, UseCaseListener, StateObserver {
        override fun onImageCaptured(image: CapturedImage) { add(image) }
        override fun onImageSaved(result: SavedImageResult) { add(result) }
        override fun onPostviewBitmapAvailable(bitmap: Bitmap?) { add(bitmap) }
        override fun onError(exception: ImageCaptureException) { add(exception) }
        override fun accept(value: Any?) { add(value) }
        override fun onEvent(event: UseCaseEvent) { add(event) }
        override fun onChanged(value: Any?) { add(value) }
    }

    private fun run(kind: Int, target: Any, arg: Any?) = TaskRunner(kind, target, arg).run()

    /**
     * With done set, the capture result is completed with null before any delivery. Passing false
     * leaves it pending, and captureErrors expects deliveries to fail in that state.
     */
    private fun listener(done: Boolean = true) = CaptureResultListener(
        PendingCapture(TakePictureRequest({ queued += it }, seen)).apply { if (done) captureResult.b(null) })

    @Test
    fun runtimeShutdown() = with(CaptureResultAdapter()) {
        // Each queue gets one entry and pendingCount is 5, so the run below can be seen clearing
        // them.
        val lists = listOf(requests, results, images, metadata).onEach { it += 1 }
        pendingCount = 5
        val adapter = ImageCaptureAdapter(this, Coordinator())
        var shutdowns = 0
        // Counts shutdown calls so the test can tell whether the runtime closed the pool.
        val executor = CameraExecutor(Any(), object : ScheduledThreadPoolExecutor(1) { override fun shutdown() { shutdowns++; super.shutdown() } })
        val done = k()
        // With no handler thread, the runtime clears the adapter's queues and count, stops the
        // coordinator and completes done with null. It leaves the executor running.
        run(5, CameraRuntime(adapter, null, executor), done)
        assertTrue(lists.all { it.isEmpty() } && pendingCount == 0 && adapter.coordinator.stopped)
        assertTrue(shutdowns == 0 && done.future.getNow(1) == null)
        val thread = HandlerThread("camera").apply { start() }
        // With a started thread, two runs shut the pool down once in total and let the thread end,
        // which join confirms within five seconds.
        repeat(2) { run(5, CameraRuntime(adapter, thread, executor), k()) }
        thread.join(5000)
        assertTrue(shutdowns == 1 && !thread.isAlive)
    }

    @Test
    fun releasesSessionsAndHandsOnEvents() {
        val sessions = List(3) { CaptureSession() }
        // Kind 6 closes both the target session and the argument session, and it accepts a null
        // argument.
        run(6, sessions[0], sessions[1])
        run(6, sessions[2], null)
        assertTrue(sessions.all { it.closed })
        val events = listOf(AppEvent(), CameraEvent(), UseCaseEvent())
        // Kinds 4 and 7 send the target event to the argument, while kind 8 sends the argument
        // event to the target. All three arrive in order.
        run(4, events[0], seen)
        run(7, events[1], seen)
        run(8, seen, events[2])
        assertEquals(events, seen)
    }

    @Test
    fun deliversCapture() {
        // Each capture kind runs against its own listener, yet seen stays empty because delivery
        // goes only through queued.
        val captures = args.map { (kind, arg) -> listener().also { run(kind, it, arg) }.pendingCapture }
        assertTrue(seen.isEmpty())
        queued.forEach { it.run() }
        assertEquals(args.values.toList(), seen)
        // Only the null-bitmap delivery, kind 12, leaves its capture incomplete.
        assertEquals(listOf(true, true, false, true), captures.map { it.complete })
        val tracker = RequestTracker().apply { requests += captures }
        // Kind 14 removes the given capture from the tracker and keeps the others in order.
        run(14, tracker, captures[0])
        assertEquals(captures.drop(1), tracker.requests)
    }

    @Test
    fun captureErrors() {
        // An aborted capture drops every delivery and posts nothing, but it still closes the
        // captured image.
        val aborted = listener().apply { pendingCapture.aborted = true }
        args.forEach { (kind, arg) -> run(kind, aborted, arg) }
        assertTrue(queued.isEmpty() && (args[10] as CapturedImage).closed)
        // A capture whose result is still pending rejects image, saved and error deliveries with
        // IllegalStateException.
        for (kind in listOf(10, 11, 13)) assertThrows(IllegalStateException::class.java) { run(kind, listener(false), args[kind]) }
        // Off the test's main thread, every kind is rejected with IllegalStateException, even for
        // a completed capture.
        CompletableFuture.runAsync { for ((kind, arg) in args) assertThrows(IllegalStateException::class.java) { run(kind, listener(), arg) } }.join()
    }

    @Test
    fun noCallback() {
        val request = TakePictureRequest({}, null)
        // With no callback, kind 16 fails on a null dereference and kind 17 with
        // IllegalStateException.
        assertThrows(NullPointerException::class.java) { run(16, request, args[11]) }
        assertThrows(IllegalStateException::class.java) { run(17, request, args[13]) }
    }

    @Test
    fun observesState() = with(CameraInfoImpl()) {
        // OPEN reaches seen and CLOSED does not, so kind 20 starts observing state and kind 19
        // stops it.
        run(20, this, seen)
        getCameraState().value = "OPEN"
        run(19, CameraInternal(this), seen)
        getCameraState().value = "CLOSED"
        assertEquals(listOf("OPEN"), seen)
    }

    @Test
    fun releasesCameras() = with(CameraRepository()) {
        val completer = k()
        val (first, last) = List(2) { CameraInternal(CameraInfoImpl()) }
        releasingCameras += listOf(first, last)
        releaseCompleter = completer
        releaseFuture = completer.future
        // Releasing the first camera leaves the future pending. Releasing the last one completes
        // the completer with null and clears both the completer and the future fields.
        run(21, this, first)
        assertTrue(releasingCameras == setOf(last) && releaseFuture != null)
        run(21, this, last)
        assertTrue(completer.future.getNow(1) == null && releaseCompleter == null && releaseFuture == null)
    }

    @Test
    fun terminatesSurface() = with(DeferrableSurface) {
        val used = usedCount.get()
        // Terminating a closed surface logs total_surfaces and used_surfaces, with the used figure
        // equal to the count read before the surface was made.
        run(23, DeferrableSurface().apply { close() }, "")
        assertTrue(ShadowLog.getLogs().any { "total_surfaces=$totalCount, used_surfaces=$used" in it.msg })
        // A surface whose termination future failed raises IllegalArgumentException, and the
        // message contains the surface's toString.
        val failed = DeferrableSurface().apply { terminationFuture.completeExceptionally(Exception()) }
        assertTrue("$failed" in assertThrows(IllegalArgumentException::class.java) { run(23, failed, "") }.message!!)
    }
}
