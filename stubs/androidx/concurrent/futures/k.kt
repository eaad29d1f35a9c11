// Stand-in for the concurrent-futures library's completer, which no registry serves under this name.
package androidx.concurrent.futures

import java.util.concurrent.CompletableFuture

/** Completes [future]: [b] with a value, [c] with a failure. */
class k {
    @JvmField val future = CompletableFuture<Any?>()

    fun b(value: Any?) {
        future.complete(value)
    }

    fun c(throwable: Throwable) {
        future.completeExceptionally(throwable)
    }
}
