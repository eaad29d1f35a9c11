package streams

/** Takes stream events; the caller hands it in. */
interface EventSink {
    fun success(event: Any?)
    fun error(code: String, message: String?, details: Any?)
}

class AudioDataStreamHandler {
    var eventSink: EventSink? = null
}

class RecordStateStreamHandler {
    var eventSink: EventSink? = null
}
