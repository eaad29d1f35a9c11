package executors

import android.os.Handler

import java.util.concurrent.Executor

/** Runs commands on the handler's thread. */
class HandlerExecutor(private val handler: Handler, val kind: Int) : Executor {
    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
