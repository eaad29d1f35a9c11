package resources

import android.net.Uri

object ResourceIds {
    /** The Uri that names raw resource [id]. */
    @JvmStatic
    fun lookup(id: Int): Uri = Uri.parse("rawresource:///$id")
}
