/*
 * Checks imports on a device that already has an active configuration. Files reach Setup either as
 * bytes in the intake extras or from a USB scan. Setup first shows a plan: a mode line and one
 * line per file. Applying a change asks for the PIN, and going to a lower revision also needs an
 * explicit confirmation. Each applied import ends the setup session, so the next import asks for
 * the PIN again. Revisions are produced by rewriting the lobby stub's revision field.
 */
package com.selbelia.mntdisplay.setup

import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.TestDevice
import com.selbelia.mntdisplay.contract.DisplayConfigValidator
import com.selbelia.mntdisplay.pin.PinDialog
import com.selbelia.mntdisplay.store.ConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Import on a provisioned device. */
@RunWith(RobolectricTestRunner::class)
class ProvisionedImportTest {

    private val app get() = TestDevice.app

    private fun stub(name: String) = File(System.getProperty("mnt.stub.dir") ?: "stubs", name).readText()

    /**
     * Relies on the stub containing exactly "revision": 1, (with that spacing and comma);
     * otherwise the text is returned unchanged.
     */
    private fun lobby(revision: Int) = stub("lobby-key.mntdisplay.json").replace("\"revision\": 1,", "\"revision\": $revision,")

    private fun views(v: View): List<View> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    private fun texts(setup: SetupActivity) = views(setup.content).filterIsInstance<TextView>().map { it.text.toString() }

    /** A provisioned device: [json] installed and active. */
    private fun provision(json: String) {
        TestDevice.addPrimaryStorage()
        val config = DisplayConfigValidator.validateBytes(json.toByteArray()).config!!
        app.configStore.install(config)
        app.configStore.activate(config.configId)
    }

    /** The file as ImportIntakeActivity hands it to Setup. */
    private fun intake(json: String) = Intent(app, SetupActivity::class.java)
        .putExtra(SetupActivity.EXTRA_INTAKE_NAME, "lobby.mntdisplay.json")
        .putExtra(SetupActivity.EXTRA_INTAKE_BYTES, json.toByteArray())

    /**
     * The cast throws unless the active config loads as Ok.
     */
    private fun activeRevision() = (app.configStore.loadActive() as ConfigStore.LoadResult.Ok).loaded.config.revision

    /**
     * Presses 1, 2, 3, 4 and Enter, then waits up to 10 s for the dialog to close; the check runs
     * off the main looper's plain idle, so the loop sleeps between idles.
     */
    private fun applyWithPin(setup: SetupActivity) {
        views(setup.content).filterIsInstance<Button>().single { it.text == app.getString(R.string.import_apply) }.performClick()
        val pin = ShadowDialog.getLatestDialog() as PinDialog
        assertTrue(pin.isShowing)
        for (key in listOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_ENTER)) {
            pin.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        }
        val end = System.currentTimeMillis() + 10_000
        while (pin.isShowing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A dialog still open after the timeout fails here.
        assertTrue(!pin.isShowing)
    }

    @Test
    fun pinGatedReplaceThenConfirmedRollbackThenNothingToDo() {
        provision(lobby(1))
        val controller = Robolectric.buildActivity(SetupActivity::class.java, intake(lobby(2))).setup()
        val setup = controller.get()
        // Replacing the active config from revision 1 to 2 is planned as PIN_REQUIRED.
        assertTrue(texts(setup).contains(app.getString(R.string.import_plan_mode, "PIN_REQUIRED (PIN required)")))
        assertTrue(texts(setup).contains("REPLACE: lobby.mntdisplay.json 1 -> 2"))
        applyWithPin(setup)
        assertEquals(2, activeRevision())
        assertTrue(texts(setup).contains(app.getString(R.string.import_done) + " (installed 0, replaced 1, rolled back 0)"))

        // A lower revision: the PIN again (the import ended the session), then a confirmation.
        controller.newIntent(intake(lobby(1)))
        assertTrue(texts(setup).contains("STALE_REVISION: lobby.mntdisplay.json 2 -> 1"))
        applyWithPin(setup)
        // After the PIN, going from revision 2 to 1 shows a confirmation naming the config id and
        // both revisions, and nothing changes until it is accepted.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            app.getString(R.string.import_rollback_confirm, "ef898a8e-9e37-48db-b859-51031906a69d", 2, 1),
            confirm.findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        assertEquals(2, activeRevision())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activeRevision())
        assertTrue(texts(setup).contains(app.getString(R.string.import_done) + " (installed 0, replaced 0, rolled back 1)"))

        controller.newIntent(intake(lobby(1)))
        // Offering the revision that is already active plans nothing.
        assertTrue(texts(setup).contains(app.getString(R.string.import_plan_mode, "NOTHING_TO_DO")))
        assertTrue(texts(setup).contains(app.getString(R.string.import_nothing)))
    }

    @Test
    fun batchWithoutValidFileListsEachFilesErrorCodes() {
        provision(stub("foyer-anonymous.mntdisplay.json"))
        val usb = TestDevice.addUsbVolume()
        // Truncated JSON gives NOT_JSON; removing the name line gives MISSING_FIELD; 70,000 spaces
        // exceed the size limit and give FILE_TOO_LARGE.
        File(usb, "broken.mntdisplay.json").writeText("{\"format\": ")
        File(usb, "nameless.mntdisplay.json").writeText(lobby(2).replace("\"name\": \"Stub lobby (display key)\",", ""))
        File(usb, "big.mntdisplay.json").writeText(" ".repeat(70_000))
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED,
        )
        // Built without intake extras, so the only files come from the scan below.
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        views(setup.content).filterIsInstance<Button>().single { it.text == app.getString(R.string.import_scan_usb) }.performClick()
        val shown = texts(setup)
        assertTrue(
            shown.toString(),
            shown.containsAll(
                listOf(
                    app.getString(R.string.import_plan_mode, "NONE_VALID"),
                    "big.mntdisplay.json: FILE_TOO_LARGE",
                    "broken.mntdisplay.json: NOT_JSON",
                    "nameless.mntdisplay.json: MISSING_FIELD",
                    app.getString(R.string.import_no_valid),
                ),
            ),
        )
    }
}
