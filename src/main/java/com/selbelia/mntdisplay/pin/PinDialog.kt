/*
 * Collects a four-digit PIN from hardware keys: digit keys fill boxes, the D-pad moves the cursor
 * or cycles a digit, and delete clears a box. Confirm hands the code to the executor for
 * verification, and the result comes back on the main handler. The digits, cursor and verifying
 * flag are only touched on the main thread. Failures go to a throttle stored per config id, and a
 * one-second tick shows the lockout countdown. A separate runnable cancels the dialog after a
 * minute without keys, and onStop removes both posted runnables.
 */
package com.selbelia.mntdisplay.pin

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.TextView
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.contract.DisplayConfig
import com.selbelia.mntdisplay.contract.PinVerifier
import com.selbelia.mntdisplay.core.PinMask
import java.util.concurrent.Executor

/**
 * The on-device PIN prompt. It holds only transient input (the four digits, the cursor and the
 * in-flight verification) and compares the entered code with [DisplayConfig.setupPin] through
 * [PinVerifier], with failures throttled by a persisted [com.selbelia.mntdisplay.core.PinThrottleState].
 */
class PinDialog(
    context: Context,
    private val config: DisplayConfig,
    private val executor: Executor,
    private val onSuccess: () -> Unit,
) : Dialog(context, R.style.Theme_MntDisplay_Dialog) {

    /**
     * Each slot holds 0..9 or NO_DIGIT for an empty box; every write below keeps to that range.
     */
    private val digits = IntArray(DIGIT_COUNT) { NO_DIGIT }
    /**
     * Stays within 0..DIGIT_COUNT-1; typing into the last box overwrites it instead of advancing.
     */
    private var cursor = 0

    /**
     * Per-config state, so failures for one config id do not lock out another.
     */
    private val throttle = PinThrottlePrefs.forConfig(context, config.configId)
    private val main = Handler(Looper.getMainLooper())

    private lateinit var boxes: List<TextView>
    private lateinit var message: TextView
    private var verifying = false

    /** Whether the dialog was cancelled because of inactivity. */
    var timedOut = false
        private set

    /** Elapsed-realtime timestamp of the dialog's last keypress. */
    var lastInputElapsed = SystemClock.elapsedRealtime()
        private set

    private val tick = object : Runnable {
        override fun run() {
            if (!isShowing) return
            // Rounds up to whole seconds, e.g. 1500 ms gives (1500+999)/1000 = 2, so a running
            // lockout never shows 0; the tick reposts itself each second until it ends.
            val remaining = throttle.remainingLockoutMs(PinThrottlePrefs.now())
            if (remaining > 0) {
                message.text = context.getString(R.string.pin_locked, ((remaining + 999) / 1000).toInt())
                main.postDelayed(this, 1_000L)
            } else if (message.text.startsWith(context.getString(R.string.pin_locked, 0).substringBefore(" 0"))) {
                message.text = ""
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_pin)
        setCancelable(true)
        setCanceledOnTouchOutside(false)

        boxes = listOf(
            findViewById(R.id.pin_box_0), findViewById(R.id.pin_box_1),
            findViewById(R.id.pin_box_2), findViewById(R.id.pin_box_3),
        )
        message = findViewById(R.id.pin_message)

        render()
        main.post(tick) // surfaces a lockout carried over from a previous dialog instance
        armInactivityTimeout()
    }

    /**
     * Removing both runnables stops ticks and the timeout from firing after the dialog is hidden;
     * the isShowing checks cover posts already running.
     */
    override fun onStop() {
        main.removeCallbacks(tick)
        main.removeCallbacks(inactivityTimeout)
        super.onStop()
    }

    /** Cancels the dialog after [INACTIVITY_TIMEOUT_MS] without a keypress. */
    private val inactivityTimeout = object : Runnable {
        override fun run() {
            if (!isShowing) return
            if (verifying) {
                // A verification is in flight; check again shortly.
                main.postDelayed(this, 1_000L)
                return
            }
            // Set before cancel() so anything reacting to the cancel can tell a timeout from a
            // user cancel.
            timedOut = true
            cancel()
        }
    }

    private fun armInactivityTimeout() {
        // Removing first makes each call restart the full timeout instead of stacking several
        // pending cancels.
        main.removeCallbacks(inactivityTimeout)
        main.postDelayed(inactivityTimeout, INACTIVITY_TIMEOUT_MS)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Every key, including ones ignored while verifying or locked out, counts as activity and
        // restarts the timeout.
        lastInputElapsed = SystemClock.elapsedRealtime()
        armInactivityTimeout()
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancel()
            return true
        }
        if (verifying) return true
        // A locked-out dialog accepts no input at all.
        if (throttle.isLockedOut(PinThrottlePrefs.now())) return true

        // digitOf returns -1 for non-digit keys, which skips this branch and falls through to the
        // D-pad checks.
        when (val digit = digitOf(keyCode)) {
            in 0..9 -> {
                digits[cursor] = digit
                if (cursor < DIGIT_COUNT - 1) cursor++
                render()
                return true
            }
        }
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Wraps 9 to 0; an empty box (-1) becomes 0.
                digits[cursor] = ((digits[cursor] + 1).let { if (it > 9) 0 else it })
                render(); return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Wraps 0 to 9; an empty box (-1) gives -2, which also becomes 9.
                digits[cursor] = ((digits[cursor] - 1).let { if (it < 0) 9 else it })
                render(); return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (cursor > 0) cursor--
                render(); return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (cursor < DIGIT_COUNT - 1) cursor++
                render(); return true
            }
            KeyEvent.KEYCODE_DEL -> { // backspace clears the current box and steps back
                digits[cursor] = NO_DIGIT
                if (cursor > 0) cursor--
                render(); return true
            }
        }
        // Confirm acts on key down only; onKeyUp swallows the matching up event.
        if (isConfirm(keyCode)) {
            // Swallow repeats so a held confirm key verifies only once.
            if (event.repeatCount > 0) return true
            confirm()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Consuming back and confirm on key up keeps the superclass from acting on them a second
        // time.
        if (isConfirm(keyCode) || keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.onKeyUp(keyCode, event)
    }

    private fun confirm() {
        // With a gap, e.g. [3, -1, 7, -1], the cursor moves to box 1 and nothing is verified.
        val firstEmpty = digits.indexOfFirst { it == NO_DIGIT }
        if (firstEmpty >= 0) {
            cursor = firstEmpty
            message.text = context.getString(R.string.pin_incomplete)
            render()
            return
        }
        val entered = digits.joinToString(separator = "") { it.toString() }
        // Set before handing off so onKeyDown ignores input and the inactivity timeout waits until
        // the result arrives.
        verifying = true
        message.text = context.getString(R.string.pin_checking)

        // Verification runs on the executor, never the main thread; the result is delivered
        // back on main so every render stays single-threaded.
        executor.execute {
            val ok = try {
                PinVerifier.verify(entered, config.setupPin)
            } catch (e: Exception) {
                // Fail closed: an error counts as a mismatch.
                false
            }
            main.post { onVerified(ok) }
        }
    }

    private fun onVerified(ok: Boolean) {
        // Cleared before the isShowing check so a result arriving after dismissal still resets the
        // flag.
        verifying = false
        if (!isShowing) return

        if (ok) {
            throttle.recordSuccess()
            dismiss()
            onSuccess()
            return
        }

        // A positive result means a lockout has started; the tick posted below then keeps the
        // countdown text current.
        val remaining = throttle.recordFailure(PinThrottlePrefs.now())
        // Every failure clears all boxes and moves the cursor back to the first.
        clearDigits()
        message.text = if (remaining > 0) {
            context.getString(R.string.pin_locked, remaining)
        } else {
            context.getString(R.string.pin_wrong, throttle.consecutiveFailures())
        }
        render()
        if (remaining > 0) main.post(tick)
    }

    private fun clearDigits() {
        for (i in digits.indices) digits[i] = NO_DIGIT
        cursor = 0
    }

    private fun render() {
        // Redraws all boxes each time, so callers only change digits and cursor and then call
        // render.
        boxes.forEachIndexed { i, box ->
            box.text = PinMask.boxText(
                digit = digits[i],
                focused = i == cursor,
                empty = context.getString(R.string.pin_empty),
                mask = context.getString(R.string.pin_mask),
            )
            box.isSelected = i == cursor
        }
    }

    /**
     * Both key ranges are contiguous in KeyEvent, so subtracting the zero key gives the digit; any
     * other key gives -1.
     */
    private fun digitOf(keyCode: Int): Int = when (keyCode) {
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> keyCode - KeyEvent.KEYCODE_0
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> keyCode - KeyEvent.KEYCODE_NUMPAD_0
        else -> -1
    }

    /**
     * Three keys count as confirm, so D-pad remotes and keyboards can both submit.
     */
    private fun isConfirm(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        keyCode == KeyEvent.KEYCODE_ENTER ||
        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

    companion object {
        /** Time without a keypress after which the dialog cancels itself and sets [timedOut]. */
        const val INACTIVITY_TIMEOUT_MS = 60_000L

        private const val DIGIT_COUNT = 4
        private const val NO_DIGIT = -1
    }
}
