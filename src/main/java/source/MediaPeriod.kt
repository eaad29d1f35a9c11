package source

import extractor.SeekMap

/** Hears new source info; the caller hands it in. */
interface PeriodListener {
    fun onSourceInfoRefreshed(durationUs: Long, isSeekable: Boolean, isLive: Boolean)
}

class MediaPeriod(val listener: PeriodListener) {
    var metadataHeaders: Any? = null
    var seekMap: SeekMap? = null
    var durationUs = 0L
    var isLive = false
    var isLengthKnown = false
    var dataType = 0
    var prepared = false

    /** Marks the period prepared once it has a seek map. */
    fun maybeFinishPrepare() {
        if (seekMap != null) prepared = true
    }
}
