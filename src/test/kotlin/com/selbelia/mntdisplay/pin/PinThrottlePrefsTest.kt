/*
 * Checks that PIN failures are stored per config id and survive a new store. Five failures
 * recorded for one id lock it for a freshly built store, while another id stays unlocked. A plain
 * Application keeps the app's own startup out of the test.
 */
package com.selbelia.mntdisplay.pin

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PinThrottlePrefsTest {

    @Test
    fun aLockoutIsKeptPerConfigAcrossAppRestarts() {
        val context = RuntimeEnvironment.getApplication()
        // Five failures is the count at which PinGateTest sees the lockout begin.
        repeat(5) { PinThrottlePrefs.forConfig(context, "cfg-a").recordFailure(PinThrottlePrefs.now()) }
        // Each forConfig call builds a new store over the preferences, as a restarted app would.
        val again = PinThrottlePrefs.forConfig(context, "cfg-a")
        assertEquals(5, again.consecutiveFailures())
        assertTrue(again.isLockedOut(PinThrottlePrefs.now()))
        // Failures recorded under one id do not affect any other id.
        assertFalse(PinThrottlePrefs.forConfig(context, "cfg-b").isLockedOut(PinThrottlePrefs.now()))
    }
}
