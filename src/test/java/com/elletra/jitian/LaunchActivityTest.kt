/*
 * Runs the launch screen with Robolectric, advancing the main looper's clock by hand to pin when
 * MainActivity starts, and checks that debug logging writes nothing.
 */
package com.elletra.jitian

import android.view.ViewGroup
import android.widget.TextView
import com.elletra.jitian.util.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @Test
    fun launchShowsItsLayoutForOneSecondThenStartsMainActivity() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertEquals("Jitian", (launch.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
        // At 900 ms nothing has started; the next 100 ms reach one second, when MainActivity must
        // start and the launch screen finish.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(launch).nextStartedActivity)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
        assertTrue(launch.isFinishing)
    }

    @Test
    fun loggingIsSwitchedOff() {
        // Clears earlier entries so that any line Logger wrote would show up here.
        ShadowLog.clear()
        Logger.logDebug("switched off")
        assertTrue(ShadowLog.getLogs().isEmpty())
    }
}
