/*
 * Covers the state holder, observer notifications and live-data plumbing reached through
 * TaggedHolder and TaskRunner. The private Seen observer keeps delivered values apart from errors,
 * so each test can check that a value went to exactly one of the two lists.
 */
package app.tasks

import androidx.concurrent.futures.k
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.media.TaggedHolder
import core.DataObserver
import core.ObserverNotification
import core.StateValue
import datastore.*
import errors.UnmatchedStateException
import live.MergedLiveData
import observable.LiveDataObservable
import java.util.concurrent.ExecutionException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateJobsTest {
    private class Seen : DataObserver {
        val data = ArrayList<Any?>()
        val errors = ArrayList<Throwable>()
        override fun onNewData(value: Any?) { data.add(value) }
        override fun onError(t: Throwable) { errors.add(t) }
    }

    @Test
    fun updateStateFollowsHeldKind() {
        // A holder of kind 2 starts uninitialized. It takes the read error, replaces it with
        // DataState(1), ignores DataState(0), accepts DataState(2), keeps the final state and then
        // ignores later data.
        val holder = TaggedHolder(2)
        assertSame(UninitializedState.INSTANCE, holder.getCurrentState())
        val states = listOf(ReadErrorState(5), DataState(1), DataState(0), DataState(2), FinalState(3), DataState(9))
        val held = states.map { holder.updateState(it); holder.getCurrentState() }
        assertEquals(listOf(0, 1, 1, 3, 4, 4).map { states[it] }, held)
        // Once the holder keeps a plain State, a DataState update is rejected with
        // UnmatchedStateException.
        val other = TaggedHolder(2).apply { updateState(State(1)) }
        assertThrows(UnmatchedStateException::class.java) { other.updateState(DataState(2)) }
    }

    @Test
    fun notificationHandsValueOrError() {
        val seen = Seen()
        val error = RuntimeException()
        // A value goes to onNewData, while an error is wrapped in ExecutionException before
        // reaching onError.
        TaskRunner(22, ObserverNotification(StateValue(7)), seen).run()
        TaskRunner(22, ObserverNotification(StateValue(null, error)), seen).run()
        assertEquals(listOf<Any?>(7), seen.data)
        assertSame(error, (seen.errors.single() as ExecutionException).cause)
    }

    @Test
    fun entryKeyGetsTheValue() {
        val seen = Seen()
        // Kind 24 delivers the value to the map entry's key.
        TaskRunner(24, mapOf(seen to 0).entries.first(), StateValue(8)).run()
        assertEquals(listOf<Any?>(8), seen.data)
    }

    @Test
    fun observableHandsOnValueOnceSet() {
        val live = LiveDataObservable()
        val seen = Seen()
        val empty = k()
        // Before any value is set, subscribing delivers nothing, and the fetch fails its completer
        // with IllegalStateException.
        TaskRunner(25, live, seen).run()
        TaskRunner(26, live, empty).run()
        assertTrue(seen.data.isEmpty() && seen.errors.isEmpty())
        val e = assertThrows(ExecutionException::class.java) { empty.future.get() }
        assertTrue(e.cause is IllegalStateException)
        // Once a value is set, both the subscriber and the completer receive 9.
        live.liveData.value = StateValue(9)
        val full = k()
        TaskRunner(25, live, seen).run()
        TaskRunner(26, live, full).run()
        assertEquals(listOf<Any?>(9), seen.data)
        assertEquals(9, full.future.get())
    }

    @Test
    fun mergedPassesOnSourceValues() {
        val merged = MergedLiveData()
        val got = ArrayList<Any?>()
        merged.observeForever(Observer<Any?> { got.add(it) })
        val source = MutableLiveData<Any?>()
        // The added source's values are forwarded. Adding the same source again throws
        // IllegalArgumentException, and a null source throws NullPointerException.
        TaskRunner(28, merged, source).run()
        source.value = 4
        assertEquals(listOf<Any?>(4), got)
        assertThrows(IllegalArgumentException::class.java) { TaskRunner(28, merged, source).run() }
        assertThrows(NullPointerException::class.java) { TaskRunner(28, merged, null).run() }
        // With no active observers on the merged data, the source is registered but left
        // unobserved.
        val idle = MergedLiveData()
        val quiet = MutableLiveData<Any?>()
        TaskRunner(28, idle, quiet).run()
        assertTrue(idle.sources.containsKey(quiet) && !quiet.hasActiveObservers())
    }
}
