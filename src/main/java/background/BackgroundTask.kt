package background

/** Work that the caller hands in to run in the background. */
interface BackgroundTask {
    fun run()
}
