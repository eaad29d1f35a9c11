package sources

import android.net.Uri

/** Data read from [uri]. */
class DataSource(val uri: Uri)
