/*
 * Declares a single View command, slideOutView, that returns a Boolean result.
 */
package accessibility

import android.view.View

interface ViewCommand {
    fun slideOutView(view: View): Boolean
}
