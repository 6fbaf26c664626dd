package com.selbelia.mntdisplay.kiosk

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.TestDevice
import com.selbelia.mntdisplay.contract.DisplayConfigValidator
import com.selbelia.mntdisplay.display.DisplayActivity
import com.selbelia.mntdisplay.display.DisplayPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

/** Under the kiosk lock Back is swallowed with a hint, and the display is brought back until the breaker trips. */
@RunWith(RobolectricTestRunner::class)
class KioskJobTest {

    private val app get() = TestDevice.app
    private val main get() = shadowOf(Looper.getMainLooper())

    /** A provisioned device whose display is up; the app may draw over others, as a kiosk box is set up. */
    @Before
    fun provision() {
        val config = DisplayConfigValidator.validate(
            File(System.getProperty("mnt.stub.dir") ?: "stubs", "foyer-anonymous.mntdisplay.json").readText()).config!!
        app.configStore.install(config)
        app.configStore.activate(config.configId)
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun launchDisplay(): ActivityController<DisplayActivity> = Robolectric.buildActivity(
        DisplayActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    private fun pressBack(display: DisplayActivity): Boolean =
        display.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) and
            display.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

    /** The activities the app started since the last call. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun backIsSwallowedWithHintAndTheDisplayReturnsUntilTheBreakerTrips() {
        val controller = launchDisplay()
        val display = controller.get()
        assertTrue(pressBack(display))
        assertFalse(display.isFinishing)
        val hint = display.findViewById<View>(R.id.kiosk_hint)
        assertEquals(View.VISIBLE, hint.visibility)
        main.idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, hint.visibility)
        started()

        controller.pause().stop()   // another app came to the front
        main.idleFor(Duration.ofSeconds(60))
        val refronts = started()
        assertEquals(5, refronts.size)
        refronts.forEach {
            assertEquals(DisplayActivity::class.java.name, it.component?.className)
            assertEquals(DisplayActivity.SOURCE_KIOSK_REFRONT, it.getStringExtra(DisplayActivity.EXTRA_LAUNCH_SOURCE))
        }
        // The breaker holds the re-fronts back for ten minutes; then five more trip it again.
        main.idleFor(Duration.ofMinutes(9))
        assertEquals(0, started().size)
        main.idleFor(Duration.ofMinutes(1))
        assertEquals(5, started().size)
    }

    @Test
    fun withTheLockOffTheAppStaysInTheBackgroundAndBackLeavesTheDisplay() {
        DisplayPreferences.setKioskLock(app, false)
        val controller = launchDisplay()
        controller.pause().stop()
        main.idleFor(Duration.ofSeconds(10))
        assertEquals(0, started().size)

        controller.restart().resume()
        pressBack(controller.get())
        assertTrue(controller.get().isFinishing)
    }
}
