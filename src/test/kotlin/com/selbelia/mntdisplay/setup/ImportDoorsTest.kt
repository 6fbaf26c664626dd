/*
 * Checks the two ways Setup can import a configuration on a device with none: a scan of a USB
 * volume and the system document picker. The scan is offered only once all-files access is
 * granted. It lists the files it found as buttons, and tapping one activates it and starts the
 * display. The picker is first looked up through IntentProbe. The test adds or removes
 * package-manager entries to step through its three cases: missing, stub and real. A picked
 * document is delivered through a registered content stream and a faked activity result.
 */
package com.selbelia.mntdisplay.setup

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.TestDevice
import com.selbelia.mntdisplay.diag.IntentProbe
import com.selbelia.mntdisplay.display.DisplayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Import by USB scan and by the probe-guarded document picker. */
@RunWith(RobolectricTestRunner::class)
class ImportDoorsTest {

    private val app get() = TestDevice.app

    private fun stub(name: String) = File(System.getProperty("mnt.stub.dir") ?: "stubs", name)

    /**
     * Unlike the other tests' walkers, this returns only leaf views, without the groups
     * themselves.
     */
    private fun views(v: View): List<View> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    private fun texts(setup: SetupActivity) = views(setup.content).filterIsInstance<TextView>().map { it.text.toString() }

    private fun click(setup: SetupActivity, label: String) =
        views(setup.content).filterIsInstance<Button>().single { it.text.toString() == label }.performClick()

    /** Setup on a device with no config: it opens on the Import tab. */
    private fun openSetup(): SetupActivity {
        TestDevice.addPrimaryStorage()
        return Robolectric.buildActivity(SetupActivity::class.java).setup().get()
    }

    /**
     * Asserts that Setup started DisplayActivity and returns the name it was told to show as just
     * activated.
     */
    private fun activatedDisplay(setup: SetupActivity): String? {
        val next = shadowOf(setup).nextStartedActivity
        assertEquals(DisplayActivity::class.java.name, next.component?.className)
        return next.getStringExtra(DisplayActivity.EXTRA_ACTIVATED_NAME)
    }

    @Test
    fun usbScanFindsRootAndFolderFilesAndThePickerActivatesTheChoice() {
        val usb = TestDevice.addUsbVolume()
        // Four copies are placed: an upper-case suffix at the root, one in mnt-display/, one in
        // other/ and one without the .mntdisplay suffix.
        stub("lobby-key.mntdisplay.json").copyTo(File(usb, "Lobby.MNTDISPLAY.json"))
        stub("foyer-anonymous.mntdisplay.json").copyTo(File(usb, "mnt-display/foyer.mntdisplay.json"))
        stub("cafeteria-revoked-key.mntdisplay.json").copyTo(File(usb, "other/cafeteria.mntdisplay.json"))
        stub("cafeteria-revoked-key.mntdisplay.json").copyTo(File(usb, "cafeteria.json"))
        // All-files access is the app op for this app: not granted on a fresh device, then allowed.
        fun allFiles(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode,
        )
        // MODE_DEFAULT counts as not granted, so Setup hides the scan button and offers the grant
        // button instead.
        allFiles(AppOpsManager.MODE_DEFAULT)
        val setup = openSetup()
        val scan = app.getString(R.string.import_scan_usb)
        assertFalse(texts(setup).contains(scan))
        assertTrue(texts(setup).contains(app.getString(R.string.import_grant_all_files)))

        allFiles(AppOpsManager.MODE_ALLOWED)
        // Setup does not watch the app op, so it is re-rendered after access changes.
        setup.render()
        click(setup, scan)
        val shown = texts(setup)
        // The shown texts serve as the failure message, to make a mismatch readable.
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.import_scan_result, 1, 2)))
        assertTrue(shown.contains(app.getString(R.string.import_plan_mode, "PICKER")))
        assertTrue(shown.contains(app.getString(R.string.import_choose)))
        // Scanning alone activates nothing while the plan is PICKER; a choice is needed.
        assertNull(app.configStore.activeConfigId())

        // The choice button's label is the config name followed by a parenthesised suffix from the
        // stub.
        click(setup, "Stub foyer (anonymous) (Local stand-in)")
        assertEquals("4eb2c425-1a89-4805-aad7-72299b142e0e", app.configStore.activeConfigId())
        assertEquals("Stub foyer (anonymous)", activatedDisplay(setup))
    }

    @Test
    fun missingOrStubPickerIsReportedAndAPickedDocumentIsImported() {
        val setup = openSetup()
        val pick = app.getString(R.string.import_pick_file)
        // With no activity resolving ACTION_OPEN_DOCUMENT, Setup reports the missing action and
        // starts nothing.
        click(setup, pick)
        assertEquals(app.getString(R.string.import_picker_missing, "ACTION_OPEN_DOCUMENT"), ShadowToast.getTextOfLatestToast())

        val pm = shadowOf(app.packageManager)
        fun handler(pkg: String) = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Picker" }
        }
        // A handler from IntentProbe.STUB_PACKAGE counts as a stub picker: a toast is shown and no
        // activity is started for a result.
        pm.addResolveInfoForIntent(IntentProbe.openDocument(), handler(IntentProbe.STUB_PACKAGE))
        setup.render()
        click(setup, pick)
        assertEquals(app.getString(R.string.import_picker_stub), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(setup).nextStartedActivityForResult)

        pm.removeResolveInfosForIntent(IntentProbe.openDocument(), IntentProbe.STUB_PACKAGE)
        // Any other handler package is treated as a real picker, and the open-document intent is
        // started for a result.
        pm.addResolveInfoForIntent(IntentProbe.openDocument(), handler("com.android.documentsui"))
        setup.render()
        click(setup, pick)
        val picker = shadowOf(setup).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/usb%3Alobby.mntdisplay.json")
        // The content resolver shadow serves the stub's bytes for this URI, so Setup can read the
        // picked document.
        shadowOf(app.contentResolver).registerInputStream(uri, stub("lobby-key.mntdisplay.json").inputStream())
        shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("ef898a8e-9e37-48db-b859-51031906a69d", app.configStore.activeConfigId())
        assertEquals("Stub lobby (display key)", activatedDisplay(setup))
    }
}
