/*
 * Checks the boot path under Robolectric. A BOOT_COMPLETED broadcast must start DisplayActivity,
 * tagged as launched by the boot receiver, and must also start BootService. Each test then either
 * sets the display up so it resumes or never builds it. It advances the main looper's clock so the
 * service's delayed work runs, and checks the events in `app.bootLog` and the verdict text that
 * Setup's Diagnostics tab builds from them. The last test calls `LaunchMarker.isCurrentBoot`
 * directly, with no broadcast.
 */
package com.selbelia.mntdisplay.boot

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.TestDevice
import com.selbelia.mntdisplay.core.Json
import com.selbelia.mntdisplay.display.DisplayActivity
import com.selbelia.mntdisplay.setup.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** BOOT_COMPLETED starts the display and the boot service; the Diagnostics verdict reads the boot log. */
@RunWith(RobolectricTestRunner::class)
class BootJobTest {

    private val app = TestDevice.app
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Delivers BOOT_COMPLETED through the manifest's receiver; returns the display and service starts. */
    private fun boot(): Pair<Intent, Intent> {
        // The broadcast is only queued here; `idle()` runs the manifest receiver on the main
        // looper, so the starts it makes are recorded before they are read below.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        looper.idle()
        // `nextStartedActivity` and `nextStartedService` take the recorded start off the queue, so
        // later reads in a test see only the starts made after the receiver's own.
        val display = shadowOf(app).nextStartedActivity
        assertEquals(DisplayActivity::class.java.name, display.component?.className)
        assertEquals(DisplayActivity.SOURCE_BOOT_RECEIVER, display.getStringExtra(DisplayActivity.EXTRA_LAUNCH_SOURCE))
        val service = shadowOf(app).nextStartedService
        assertEquals(BootService::class.java.name, service.component?.className)
        return display to service
    }

    /**
     * Boot log entries are filtered by their `event` member, so each assertion counts one kind of
     * event.
     */
    private fun events(name: String) = app.bootLog.readAll().filter { Json.string(it, "event") == name }

    /** The boot verdict as the Diagnostics tab of Setup shows it. */
    private fun diagnosticsVerdict(): String {
        // Gives Setup the shared storage every device has before the activity is built.
        TestDevice.addPrimaryStorage()
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        setup.findViewById<Button>(R.id.tab_diagnostics).performClick()
        val content = setup.findViewById<LinearLayout>(R.id.setup_content)
        // The heading at child 0 pins the position of the verdict, so a change in the tab's layout
        // fails here instead of comparing the wrong text.
        assertEquals(setup.getString(R.string.diag_boot_verdict), (content.getChildAt(0) as TextView).text.toString())
        return (content.getChildAt(1) as TextView).text.toString()
    }

    @Test
    fun bootStartsDisplayWhichResumesAndVerdictPasses() {
        val (display, serviceIntent) = boot()
        // `setup()` runs create, start and resume, so the display records its resume before the
        // service checks for it.
        Robolectric.buildActivity(DisplayActivity::class.java, display).setup()
        val service = Robolectric.buildService(BootService::class.java, serviceIntent).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.boot_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(1, events("service_start").size)

        // Eleven seconds of looper time let the service's delayed check run; because the display
        // already resumed, it stops itself without any retry.
        looper.idleFor(Duration.ofSeconds(11))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(events("service_retry").isEmpty())
        assertEquals(1, events("service_done").size)
        val verdict = diagnosticsVerdict()
        assertTrue(verdict, verdict.contains("launchSource=BOOT_RECEIVER, fresh instance, service retries: 0). Autostart PASSED."))
    }

    @Test
    fun displayThatNeverResumesGetsBoundedRetriesAndVerdictFails() {
        val (_, serviceIntent) = boot()
        // No display is built from the receiver's intent, so the activity never resumes and the
        // service keeps relaunching it.
        val service = Robolectric.buildService(BootService::class.java, serviceIntent).create().startCommand(0, 1)
        // Five minutes of looper time is enough for every retry the service schedules to fire,
        // plus its final stop.
        looper.idleFor(Duration.ofMinutes(5))

        // Drains the queue until it is empty. The receiver's launch was already taken by `boot()`,
        // so only the service's relaunches are counted, and there are exactly five.
        val retries = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertEquals(5, retries.size)
        assertTrue(retries.all {
            it.component?.className == DisplayActivity::class.java.name &&
                it.getStringExtra(DisplayActivity.EXTRA_LAUNCH_SOURCE) == DisplayActivity.SOURCE_BOOT_SERVICE_RETRY
        })
        // Retry attempts are logged numbered from 1, in order.
        assertEquals((1..5).toList(), events("service_retry").map { Json.long(it, "attempt")?.toInt() })
        assertEquals(1, events("service_done").size)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        val verdict = diagnosticsVerdict()
        assertTrue(verdict, verdict.contains("activity never resumed (service retries: 5). Autostart FAILED."))
    }

    @Test
    fun resumeStampCountsOnlyInItsOwnBoot() {
        // With equal ids the stamp counts even though the first elapsed value (90 000) is larger
        // than the second (1 000); with different ids it never counts.
        assertTrue(LaunchMarker.isCurrentBoot("a", 90_000, "a", 1_000))
        assertFalse(LaunchMarker.isCurrentBoot("a", 1_000, "b", 90_000))
        // Without both ids the elapsed clock decides: it restarts from zero at a reboot.
        assertTrue(LaunchMarker.isCurrentBoot(null, 1_000, "b", 90_000))
        // An empty id is treated like a missing one, so the elapsed values decide, and the first
        // (90 000) exceeds the second (1 000).
        assertFalse(LaunchMarker.isCurrentBoot("", 90_000, null, 1_000))
        // A negative elapsed value is rejected even when both ids are missing.
        assertFalse(LaunchMarker.isCurrentBoot(null, -1, null, 1_000))
    }
}
