package futures

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/** Hears how a future ended. */
interface ResultCallback {
    fun onSuccess(result: Any?)
    fun onFailure(t: Throwable)
}

/** A task that the caller hands in. */
interface PendingTask : Runnable

object FutureUtils {
    /** Calls [callback] on [executor] once [future] finishes. */
    @JvmStatic
    fun addCallback(future: CompletableFuture<*>, callback: ResultCallback, executor: Executor) {
        future.whenComplete { result, t ->
            executor.execute { if (t == null) callback.onSuccess(result) else callback.onFailure(t) }
        }
    }

    /** A future that finishes with [future]; cancelling it leaves [future] alone. */
    @JvmStatic
    fun <T> nonCancellable(future: CompletableFuture<T>): CompletableFuture<T> {
        val result = CompletableFuture<T>()
        future.whenComplete { value, t -> if (t == null) result.complete(value) else result.completeExceptionally(t) }
        return result
    }
}
