/*
 * Checks under Robolectric that WindowInsetsHelper.computeWindowInsets yields insets equal to
 * those of the WindowManager's current window metrics.
 */
package app.insets

import android.view.WindowManager

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WindowInsetsHelperTest {
    @Test
    fun holdsTheInsetsOfTheCurrentWindowMetrics() {
        val context = RuntimeEnvironment.getApplication()
        // currentWindowMetrics exists from API level 30, so the test SDK must be at least that.
        val metrics = context.getSystemService(WindowManager::class.java)!!.currentWindowMetrics
        assertEquals(metrics.windowInsets, WindowInsetsHelper.computeWindowInsets(context).insets)
    }
}
