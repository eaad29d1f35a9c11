/*
 * Exercises TaggedHolder and TaskRunner against assorted library, network, media and service
 * objects under Robolectric, each test wrapping one target and asserting what the call returns or
 * which side effects land. Several tests share the log list, where callbacks record their values
 * so that one equality check confirms both content and order. Robolectric supplies the main
 * looper, views and job services, and postResponse relies on idling the shadow looper before any
 * posted work runs.
 */
package app.media

import android.app.job.JobParameters
import android.os.*
import android.view.View
import app.tasks.TaskRunner
import background.*
import com.bumptech.glide.f_2
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.firebase.datastorage.*
import components.*
import datastore.*
import extractor.*
import futures.*
import holders.*
import loading.*
import network.*
import reflection.*
import results.*
import source.*
import sources.*
import wiring.*
import java.util.concurrent.CountDownLatch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemainingJobsTest {
    /**
     * Its initializer always throws IllegalStateException with the message boom; the newInstance
     * test expects to find that message on the cause of the wrapped failure.
     */
    class Failing { init { error("boom") } }

    /**
     * Callbacks in postResponse, mediaPeriod and resultHolder append here. JUnit builds a new test
     * instance for each test, so the list starts empty every time.
     */
    private val log = ArrayList<Any?>()

    @Test
    fun fromResourceId() {
        assertEquals("rawresource:///7", "${(TaggedHolder.fromResourceId(7).target as DataSource).uri}")
        val builder = f_2().apply { a[1] = 1 }
        // Wrapping the builder must take a snapshot of its map. Clearing builder.a afterwards
        // leaves the copy holding 1 to 1, and the copy itself refuses clear.
        val copy = TaggedHolder(builder).target as MutableMap<*, *>
        builder.a.clear()
        assertEquals(mapOf(1 to 1), copy)
        assertThrows(UnsupportedOperationException::class.java) { copy.clear() }
    }

    @Test
    fun fetchData() {
        // Only key k is stored. Fetching k gives 5, and the absent key x gives null instead of
        // throwing.
        val holder = TaggedHolder(a(JavaDataStorage().apply { values[FetchKey("k")] = 5 }), 0)
        assertEquals(listOf(5, null), listOf("k", "x").map { holder.fetchData(FetchKey(it)) })
    }

    @Test
    fun createObject() {
        // p holds four DataSources at 0 to 3, registries at 4 and 5, the Coordinator at 6 and the
        // config at 7. The graph's seven fields match p[0..6], c.config matches p[7], and
        // c.coordinator matches p[6], hence p + p[6].
        val p = List(4) { DataSource(android.net.Uri.EMPTY) } + listOf(ServiceRegistry(), ServiceRegistry(), Coordinator(), ServiceConfig())
        val c = TaggedHolder(ComponentPair(p[7], p[6]), 20).createObject() as CompositeService
        val g = TaggedHolder(ValueBundle(p[0], p[1], p[2], p[3], p[4], p[5], p[6]), 0).createObject() as ServiceGraph
        assertEquals(p + p[6], with(g) { listOf(first, second, third, fourth, registry, secondRegistry, coordinator, c.config, c.coordinator) })
    }

    @Test
    fun postResponse() {
        val request = NetRequest { log.add(it.result) }
        val task = object : PendingTask { override fun run() { log.add(2) } }
        // Before the looper runs, the request must already be marked delivered with the
        // post-response marker, and neither callback may have fired yet.
        TaggedHolder(Handler(Looper.getMainLooper())).postResponse(request, NetResponse(1), task)
        assertEquals("true [post-response] []", "${request.delivered} ${request.markers} $log")
        // Idling the main looper runs the posted work. The request listener logs the response
        // result 1 first, and then the task logs 2.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1, 2), log)
    }

    @Test
    fun slideOutView() {
        // Builds a view 9 pixels wide whose layout direction is forced to rtl and sets the
        // behaviour's direction d. It reports the slide result together with the view's final left
        // and alpha.
        fun slide(d: Int, rtl: Int, behavior: SwipeDismissBehavior<View> = SwipeDismissBehavior()) =
            object : View(RuntimeEnvironment.getApplication()) { override fun getLayoutDirection() = rtl }.apply { layout(0, 0, 9, 1) }
                .let { "${TaggedHolder(behavior.apply { this.d = d }, 0).slideOutView(it)} ${it.left} ${it.alpha}" }
        // Direction 0 moves the view right by its width in LTR and left in RTL, and direction 1
        // mirrors that. Each case therefore ends at left 9 or -9 with alpha 0.
        assertEquals("true 9 0.0, true -9 0.0, true -9 0.0, true 9 0.0", listOf(slide(0, 0), slide(0, 1), slide(1, 0), slide(1, 1)).joinToString())
        // When r refuses the view, slideOutView returns false and leaves left at 0 and alpha at 1.
        assertEquals("false 0 1.0", slide(0, 0, object : SwipeDismissBehavior<View>() { override fun r(view: View) = false }))
        val dismissed = ArrayList<Int>()
        // The dismiss listener fires after the move, so it sees left already at 9.
        slide(0, 0, SwipeDismissBehavior<View>().apply { listener = SwipeDismissBehavior.OnDismissListener { dismissed.add(it.left) } })
        assertEquals(listOf(9), dismissed)
    }

    @Test
    fun createSession() {
        val holder = TaggedHolder(29)
        // The session's loader must hold the very object that is the holder's target.
        assertSame(holder.target, (holder.createSession(LoaderRegistry()) as OptionsLoader).options)
    }

    @Test
    fun newInstance() {
        assertTrue(TaggedHolder(Failing::class.java, 9).newInstance() is Failing)
        val ctor = Failing::class.java.getConstructor()
        // A constructor whose body throws comes back as a RuntimeException. Its cause carries
        // boom, and its message includes ReflectionUtils.describe of the constructor.
        val e = assertThrows(RuntimeException::class.java) { TaggedHolder(ctor, 0).newInstance() }
        assertTrue(e.cause!!.message == "boom" && ReflectionUtils.describe(ctor) in e.message!!)
        // Number is abstract, so calling its constructor fails, and newInstance reports that as a
        // RuntimeException too.
        assertThrows(RuntimeException::class.java) { TaggedHolder(Number::class.java.getConstructor(), 0).newInstance() }
    }

    @Test
    fun mediaPeriod() {
        val p = MediaPeriod(object : PeriodListener {
            override fun onSourceInfoRefreshed(durationUs: Long, isSeekable: Boolean, isLive: Boolean) {
                log.add("$durationUs $isLive")
            }
        })
        val unset = UnseekableSeekMap(-9223372036854775807L)
        // The first run keeps the given map as the seek map and marks the period live and prepared
        // with data type 7, without calling the listener.
        TaskRunner(9, p, unset).run()
        assertEquals("true true 7 true []", with(p) { "${seekMap === unset} $isLive $dataType $prepared $log" })
        // With metadataHeaders set, a run with a duration-5 map keeps the first map's duration and
        // sets data type 1. It notifies the listener once, with 5 and not live.
        TaskRunner(9, p.apply { metadataHeaders = 1 }, UnseekableSeekMap(5)).run()
        assertEquals("${unset.getDurationUs()} 1 [5 false]", "${p.seekMap!!.getDurationUs()} ${p.dataType} $log")
    }

    @Test
    fun resultHolder() {
        // The list passes through to success unchanged, so log holds it as a single element.
        TaskRunner(18, ResultHolder(object : MethodResult { override fun success(result: Any?) { log.add(result) } }), arrayListOf(1)).run()
        assertEquals(listOf(listOf(1)), log)
    }

    @Test
    fun jobService() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // onStartJob passes the job to TaskRunner. The shadow must then show the job finished with
        // no reschedule requested.
        service.onStartJob(JobParameters(null, "", 1, null, null, null, 0, false, false, false, null, null, null))
        assertEquals("true false", shadowOf(service).run { "$isJobFinished $isRescheduleNeeded" })
    }

    @Test
    fun backgroundTask() {
        val latch = CountDownLatch(2)
        // The task counts down once and then throws. The runner must still count the latch down a
        // second time while letting the IllegalStateException escape.
        val task = object : BackgroundTask { override fun run() { latch.countDown(); error("") } }
        assertThrows(IllegalStateException::class.java) { TaskRunner(99, task, latch).run() }
        assertEquals(0L, latch.count)
    }
}
