/*
 * Pairs an Android Context with an integer kind and adds no behaviour.
 */
package content

import android.content.Context

class ContextHolder(val context: Context, val kind: Int)
