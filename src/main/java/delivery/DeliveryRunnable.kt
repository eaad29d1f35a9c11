package delivery

import futures.PendingTask

import network.NetRequest
import network.NetResponse

/** Delivers the response to the request, then runs the task. */
class DeliveryRunnable(
    private val request: NetRequest,
    private val response: NetResponse,
    private val task: PendingTask
) : Runnable {
    override fun run() {
        request.deliverResponse(response)
        task.run()
    }
}
