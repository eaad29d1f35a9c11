/*
 * Builds a DataSource for the given Uri through a static call that Java code can use.
 */
package app.media

import android.net.Uri

import sources.DataSource

object SourceFactory {
    @JvmStatic
    fun create(uri: Uri) = DataSource(uri)
}
