/*
 * Tests the PIN gate on the display. Holding OK opens a PinDialog, keys are sent to it as down and
 * up pairs, and the outcome is read from its message line or from whether Setup was started. Wrong
 * PINs are counted per config in PinThrottlePrefs, and that count outlives a single dialog, so a
 * lockout carries over to a new one. Timing uses the main looper's fake clock, while await polls
 * in real time for the PIN check, whose result arrives through the looper.
 */
package com.selbelia.mntdisplay.pin

import android.os.Looper
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.TextView
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.TestDevice
import com.selbelia.mntdisplay.contract.DisplayConfigValidator
import com.selbelia.mntdisplay.display.DisplayActivity
import com.selbelia.mntdisplay.setup.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Holding OK on the display opens the PIN dialog; the right PIN opens Setup, wrong ones lock. */
@RunWith(RobolectricTestRunner::class)
class PinGateTest {

    private val app get() = TestDevice.app
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The display with the lobby stub (PIN 1234) installed and active. */
    private fun display(): DisplayActivity {
        val json = File(System.getProperty("mnt.stub.dir"), "lobby-key.mntdisplay.json").readText()
        val config = DisplayConfigValidator.validate(json).config!!
        app.configStore.install(config)
        app.configStore.activate(config.configId)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(DisplayActivity::class.java, launch).setup().get()
    }

    /**
     * This returns a value only when the latest dialog is a PinDialog that is still showing.
     */
    private fun shownPin() = (ShadowDialog.getLatestDialog() as? PinDialog)?.takeIf { it.isShowing }

    /** Holds OK past the long-press timeout + 300 ms, with a key repeat on the way, then releases. */
    private fun holdOk(display: DisplayActivity): PinDialog {
        val holdMs = ViewConfiguration.getLongPressTimeout() + 300L
        display.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        looper.idleFor(Duration.ofMillis(holdMs - 50))
        // Repeat count 1 marks this as a key repeat. At the long-press timeout plus 250 ms the
        // dialog is not yet up; it is checked only after the last 50 ms and the release.
        display.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1))
        assertNull(shownPin())
        looper.idleFor(Duration.ofMillis(50))
        display.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        return shownPin()!!
    }

    /**
     * Each code is sent as a down and then an up, the way a remote delivers a press.
     */
    private fun PinDialog.press(vararg codes: Int) = codes.forEach {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }

    /**
     * The keycodes for 0 to 9 are consecutive, so "1234" maps to KEYCODE_1 through KEYCODE_4,
     * followed by ENTER.
     */
    private fun PinDialog.enter(pin: String) =
        press(*pin.map { KeyEvent.KEYCODE_0 + (it - '0') }.toIntArray(), KeyEvent.KEYCODE_ENTER)

    private fun PinDialog.message() = findViewById<TextView>(R.id.pin_message).text.toString()

    /**
     * The wait is 10 s here, twice as long as the display tests allow.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            looper.idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun awaitSetup(display: DisplayActivity) = await("Setup to start") {
        // peek leaves the intent in place, so repeated polls all see it.
        shadowOf(display).peekNextStartedActivity()?.component?.className == SetupActivity::class.java.name
    }

    @Test
    fun holdingOkOpensThePinDialogAndTheRightPinOpensSetup() {
        val display = display()
        val pin = holdOk(display)
        // Digits, D-pad and DEL: 1, 9 -> left, 9 down to 2 -> right, up from empty to 3 -> 7 on the
        // last box, DEL, right, down from empty to 4.
        pin.press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DPAD_LEFT)
        // Seven steps down from 9 end at 2 in the second box.
        pin.press(*IntArray(7) { KeyEvent.KEYCODE_DPAD_DOWN }, KeyEvent.KEYCODE_DPAD_RIGHT)
        pin.press(*IntArray(4) { KeyEvent.KEYCODE_DPAD_UP })
        // Only the box under the cursor shows its digit; an incomplete PIN is not checked.
        assertEquals(listOf("•", "•", "3", "_"), listOf(R.id.pin_box_0, R.id.pin_box_1, R.id.pin_box_2,
            R.id.pin_box_3).map { pin.findViewById<TextView>(it).text.toString() })
        pin.press(KeyEvent.KEYCODE_ENTER)
        assertEquals(app.getString(R.string.pin_incomplete), pin.message())
        pin.press(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DPAD_RIGHT)
        // Six steps down from empty end at 4, and the center key submits 1234.
        pin.press(*IntArray(6) { KeyEvent.KEYCODE_DPAD_DOWN }, KeyEvent.KEYCODE_DPAD_CENTER)

        awaitSetup(display)
        assertFalse(pin.isShowing)
        // A correct PIN leaves the app's setup session active.
        assertTrue(app.setupSession.isActive)
    }

    @Test
    fun wrongPinsAreCountedAndTheFifthLocksAcrossANewDialogUntilTheCountdownEnds() {
        val display = display()
        val first = holdOk(display)
        // Each wrong PIN raises the shown count by one, from 1 to 4.
        for (n in 1..4) {
            first.enter("0000")
            await("failure $n") { first.message() == app.getString(R.string.pin_wrong, n) }
        }
        first.enter("0000")
        // The fifth failure locks the gate for 30 s.
        await("lockout") { first.message() == app.getString(R.string.pin_locked, 30) }
        first.press(KeyEvent.KEYCODE_BACK)
        assertFalse(first.isShowing)

        // A new dialog carries the lockout over and takes no input while it lasts.
        val second = holdOk(display)
        assertNotSame(first, second)
        // Idling lets the new dialog pick up the stored lockout.
        looper.idle()
        assertEquals(app.getString(R.string.pin_locked, 30), second.message())
        // After 10.5 s the shown remainder drops from 30 to 20, in whole seconds.
        looper.idleFor(Duration.ofMillis(10_500))
        assertEquals(app.getString(R.string.pin_locked, 20), second.message())
        second.enter("1234")
        // The correct PIN is ignored during the lockout, and the message does not change.
        assertEquals(app.getString(R.string.pin_locked, 20), second.message())

        looper.idleFor(Duration.ofSeconds(20))
        // Once the 30 s have passed the message is cleared and input is accepted again.
        assertEquals("", second.message())
        second.enter("1234")
        awaitSetup(display)
        // A successful entry resets the stored failure count to 0.
        assertEquals(0, PinThrottlePrefs.forConfig(app, app.configStore.activeConfigId()!!).consecutiveFailures())
    }

    @Test
    fun thePinDialogCancelsItselfAMinuteAfterTheLastKeypress() {
        val pin = holdOk(display())
        // The kiosk flag stays set while the dialog is open.
        assertTrue(app.kiosk.pinDialogOpen)
        looper.idleFor(Duration.ofSeconds(50))
        pin.press(KeyEvent.KEYCODE_5)
        // The key at 50 s restarts the minute, so at 109 s the dialog is still up; by 111 s it has
        // timed out.
        looper.idleFor(Duration.ofSeconds(59))
        assertTrue(pin.isShowing)
        looper.idleFor(Duration.ofSeconds(2))
        assertFalse(pin.isShowing)
        assertTrue(pin.timedOut)
        assertFalse(app.kiosk.pinDialogOpen)
    }
}
