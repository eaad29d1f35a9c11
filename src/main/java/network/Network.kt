/*
 * NetRequest hands each delivered response to its listener and records markers and a delivered
 * flag; NetResponse only carries the result.
 */
package network

/** A request whose responses go to [listener]. */
class NetRequest(private val listener: (NetResponse) -> Unit) {
    var delivered = false
    val markers = ArrayList<String>()

    fun markDelivered() {
        delivered = true
    }

    fun addMarker(marker: String) {
        markers.add(marker)
    }

    fun deliverResponse(response: NetResponse) = listener(response)
}

class NetResponse(val result: Any?)
