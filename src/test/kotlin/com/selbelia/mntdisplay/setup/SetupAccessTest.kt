/*
 * Checks how Setup grants access on a provisioned device and when it closes itself. Before each
 * test the lobby stub, with PIN 1234, is installed and activated. LOCKED is shown until the PIN is
 * entered, and OPEN gives a five-minute session that ends five minutes after the last input.
 * TRANSIENT is shown when the key store cannot be read and offers a retry. UNREADABLE is shown
 * when the stored config is damaged. Closing, by Back or by timeout, ends the session and returns
 * to DisplayActivity with CLEAR_TOP.
 */
package com.selbelia.mntdisplay.setup

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.TestDevice
import com.selbelia.mntdisplay.contract.DisplayConfigValidator
import com.selbelia.mntdisplay.display.DisplayActivity
import com.selbelia.mntdisplay.pin.PinDialog
import com.selbelia.mntdisplay.setup.SetupActivity.Access
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration

/** Setup access (LOCKED, OPEN, TRANSIENT, UNREADABLE), the inactivity close and Back. */
@RunWith(RobolectricTestRunner::class)
class SetupAccessTest {

    private val app get() = TestDevice.app
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Set in provision() before every test; the key and config files are named after it.
     */
    private lateinit var configId: String

    /** A provisioned device: the lobby stub (PIN 1234) installed and active. */
    @Before
    fun provision() {
        TestDevice.addPrimaryStorage()
        val json = File(System.getProperty("mnt.stub.dir"), "lobby-key.mntdisplay.json").readText()
        val config = DisplayConfigValidator.validate(json).config!!
        app.configStore.install(config)
        app.configStore.activate(config.configId)
        configId = config.configId
    }

    private fun launch() = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    private fun SetupActivity.showStatus() = findViewById<Button>(R.id.tab_status).performClick()

    private fun SetupActivity.views(): List<View> {
        fun walk(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        // drop(1) removes content itself, so texts() lists only what the current panel shows.
        return walk(content).drop(1)
    }

    private fun SetupActivity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    private fun SetupActivity.click(label: Int) =
        views().filterIsInstance<Button>().single { it.text == getString(label) }.performClick()

    private fun SetupActivity.sessionLabel() = findViewById<TextView>(R.id.setup_session).text.toString()

    private fun SetupActivity.assertClosedToDisplay() {
        // Every close path must finish Setup, end the session and start the display with
        // FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue(isFinishing)
        assertFalse(app.setupSession.isActive)
        val next = shadowOf(this).nextStartedActivity
        assertEquals(DisplayActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun lockedUntilThePinThenOpenAndBackReturnsToTheDisplay() {
        val setup = launch()
        // Even while locked, Setup opens on the Import tab, so Status is selected explicitly.
        assertTrue(setup.findViewById<View>(R.id.tab_import).isSelected)
        setup.showStatus()
        assertEquals(Access.LOCKED, setup.access())
        assertTrue(app.getString(R.string.setup_locked_title) in setup.texts())
        assertEquals(app.getString(R.string.setup_session_inactive), setup.sessionLabel())

        setup.click(R.string.setup_enter_pin)
        val pin = ShadowDialog.getLatestDialog() as PinDialog
        "1234".forEach { pin.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (it - '0'))) }
        pin.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        val end = System.currentTimeMillis() + 10_000
        // The PIN is checked off the main thread, so the loop polls until the Status panel shows,
        // for up to 10 s.
        while (app.getString(R.string.status_app_version) !in setup.texts()) {
            check(System.currentTimeMillis() < end) { "Status did not open" }
            Thread.sleep(20)
            looper.idle()
        }
        assertEquals(Access.OPEN, setup.access())
        // A 300 s session may already have lost a second, so either 299 or 300 is accepted.
        assertTrue(setup.sessionLabel() in (299..300).map { app.getString(R.string.setup_session_active, it) })

        setup.findViewById<Button>(R.id.tab_back).performClick()
        setup.assertClosedToDisplay()
    }

    @Test
    fun closesToTheDisplayFiveMinutesAfterTheLastInput() {
        // An already active session makes Setup open on Status rather than Import.
        app.setupSession.start()
        val setup = launch()
        assertTrue(setup.findViewById<View>(R.id.tab_status).isSelected)
        // The key press at 4 min restarts the 300 s timer: at 295 s after it Setup is still open,
        // and at 301 s it closes.
        looper.idleFor(Duration.ofMinutes(4))
        setup.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        looper.idleFor(Duration.ofSeconds(295))
        assertFalse(setup.isFinishing)
        assertTrue(app.setupSession.isActive)
        looper.idleFor(Duration.ofSeconds(6))
        setup.assertClosedToDisplay()
    }

    @Test
    fun aFailingKeyStoreIsTransientWithRetryAndADamagedConfigUnreadable() {
        // The key for a config lives in noBackupFilesDir/secrets as <configId>.key.
        val key = File(app.noBackupFilesDir, "secrets/$configId.key")
        val stored = key.readText()
        // A key file that exists but cannot be read: every read of /proc/self/mem at 0 fails (EIO).
        key.delete()
        Files.createSymbolicLink(key.toPath(), Paths.get("/proc/self/mem"))
        val setup = launch()
        setup.showStatus()
        assertEquals(Access.TRANSIENT, setup.access())
        // The exact list shows that a transient failure replaces the whole panel with its title,
        // its reason and a Retry button.
        assertEquals(listOf(
            app.getString(R.string.setup_transient_title),
            app.getString(R.string.setup_transient_body, "cannot read the key of $configId"),
            app.getString(R.string.setup_retry),
        ), setup.texts())

        // With the key restored, Retry re-reads the store and drops back to LOCKED, because the
        // session was never started.
        key.delete()
        key.writeText(stored)
        setup.click(R.string.setup_retry)
        assertEquals(Access.LOCKED, setup.access())
        assertTrue(app.getString(R.string.setup_locked_title) in setup.texts())

        File(app.filesDir, "configs/$configId.json").writeText("{\"configId\": ")
        // No click is made: within one second of looper time Setup notices the damaged config on
        // its own.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(Access.UNREADABLE, setup.access())
        assertEquals(listOf(
            app.getString(R.string.setup_unreadable_title),
            app.getString(R.string.configs_broken, "file is not a JSON object"),
            app.getString(R.string.setup_recovery_unreadable),
        ), setup.texts())
        // In the unreadable state the session label shows the unreadable title instead of a
        // session time.
        assertEquals(app.getString(R.string.setup_unreadable_title), setup.sessionLabel())
    }
}
