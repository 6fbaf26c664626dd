/*
 * Checks the Configurations tab of Setup end to end against the real config store. Stubs are
 * validated and installed straight into the store, and a malformed file is written beside them.
 * Then the screen is found by walking its view tree for text and buttons. Clicks idle the main
 * looper so that dialog results and re-renders run before the asserts. Removal takes one
 * confirmation and clear-all takes two. Each dialog is read from Robolectric's latest-dialog
 * shadow, so the order of clicks matters.
 */
package com.selbelia.mntdisplay.setup

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.TestDevice
import com.selbelia.mntdisplay.contract.DisplayConfigValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The Configurations tab lists, activates, removes (confirmed) and clears all (twice confirmed). */
@RunWith(RobolectricTestRunner::class)
class ConfigurationsJobTest {

    /**
     * Getters rather than stored values, so each use reads whatever application object TestDevice
     * currently holds.
     */
    private val app get() = TestDevice.app
    private val store get() = app.configStore

    /**
     * Stubs come from the directory in the mnt.stub.dir system property, else a relative stubs
     * folder; the !! fails the test at once if a stub no longer validates.
     */
    private fun install(file: String) = store.install(DisplayConfigValidator.validate(
        File(System.getProperty("mnt.stub.dir") ?: "stubs", file).readText()).config!!)

    /** Setup on an unprovisioned device is OPEN; switch to the Configurations tab. */
    private fun openConfigurations(): SetupActivity {
        // Storage is added before the activity is built, so Setup sees it on its first render.
        TestDevice.addPrimaryStorage()
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        setup.findViewById<View>(R.id.tab_configurations).performClick()
        return setup
    }

    /**
     * Pre-order walk that includes the root and every descendant, so nested rows are searched too.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Button extends TextView, so buttons are filtered out to leave only labels and entry headers.
     */
    private fun texts(setup: SetupActivity) =
        views(setup.content).filterIsInstance<TextView>().filter { it !is Button }.map { it.text.toString() }

    /** The [label] button in the row below the entry whose header mentions [entry]. */
    private fun entryButton(setup: SetupActivity, entry: String, label: Int): Button? {
        // Only direct children of content are searched: an entry is a header TextView whose row of
        // buttons is the very next sibling.
        val children = (0 until setup.content.childCount).map { setup.content.getChildAt(it) }
        val header = children.indexOfFirst { it is TextView && it.text.contains(entry) }
        return views(children[header + 1]).filterIsInstance<Button>().firstOrNull { it.text == app.getString(label) }
    }

    private fun click(button: Button) {
        button.performClick()
        // Click handlers and dialog callbacks may post work; idling the main looper runs it before
        // the next assert.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm(message: String) {
        // The cast throws if the newest dialog is not an AlertDialog, so a missing confirmation
        // fails here rather than later.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    @Test
    fun listsActivatesRemovesAfterConfirmAndClearsAllAfterTwoConfirms() {
        install("lobby-key.mntdisplay.json")
        install("foyer-anonymous.mntdisplay.json")
        // A JSON array written by hand into the store's configs folder gives an installed entry
        // the store reports as broken.
        File(app.filesDir, "configs/$BROKEN.json").writeText("[]")
        val setup = openConfigurations()

        val shown = texts(setup)
        assertTrue(shown.any { it.startsWith("Stub lobby (display key)\n") })
        assertTrue(shown.any { it.startsWith("Stub foyer (anonymous)\n") })
        assertTrue(shown.contains("$BROKEN\n" + app.getString(R.string.configs_broken, "file is not a JSON object")))
        // A broken entry gets no Activate button, only Remove.
        assertNull(entryButton(setup, BROKEN, R.string.configs_activate))

        click(entryButton(setup, BROKEN, R.string.configs_remove)!!)
        // Still three after the click: nothing is removed until the dialog is confirmed.
        assertEquals(3, store.listInstalled().size)
        confirm("${app.getString(R.string.configs_remove)}: $BROKEN?")
        assertEquals(setOf(LOBBY, FOYER), store.listInstalled().map { it.configId }.toSet())
        assertFalse(texts(setup).any { it.contains(BROKEN) })

        click(entryButton(setup, "Stub lobby", R.string.configs_activate)!!)
        assertEquals(LOBBY, store.activeConfigId())
        assertEquals(app.getString(R.string.configs_activated, "Stub lobby (display key)"), ShadowToast.getTextOfLatestToast())
        // Activating ends the session: the provisioned device now needs the PIN.
        assertFalse(app.setupSession.isActive)
        assertTrue(texts(setup).contains(app.getString(R.string.setup_locked_title)))

        // Restarting the session alone does not redraw the screen, hence the explicit render.
        app.setupSession.start()   // as a right PIN does
        setup.render()
        // The active entry's header carries the active marker after its name and loses its
        // Activate button.
        assertTrue(texts(setup).any { it.startsWith("Stub lobby (display key) ${app.getString(R.string.configs_active_marker)}\n") })
        assertNull(entryButton(setup, "Stub lobby", R.string.configs_activate))

        val clearAll = views(setup.content).filterIsInstance<Button>().single { it.text == app.getString(R.string.configs_clear_all) }
        click(clearAll)
        confirm(app.getString(R.string.configs_clear_confirm_1))
        // After the first confirmation both entries remain; only the second one clears them.
        assertEquals(2, store.listInstalled().size)
        confirm(app.getString(R.string.configs_clear_confirm_2))
        assertTrue(store.listInstalled().isEmpty())
        // Clearing all also drops the active id, and the tab falls back to its empty text.
        assertNull(store.activeConfigId())
        assertTrue(texts(setup).contains(app.getString(R.string.configs_empty)))
    }

    @Test
    fun activatingAnEntryThatBrokeSinceListingReportsTheFailureAndRelistsIt() {
        install("lobby-key.mntdisplay.json")
        val setup = openConfigurations()
        // The secret is removed after the list was drawn, so the Activate button still exists but
        // the store now sees the entry as damaged.
        app.secretStore.remove(LOBBY)   // the key vanishes after the list was drawn

        click(entryButton(setup, "Stub lobby", R.string.configs_activate)!!)
        assertNull(store.activeConfigId())
        assertEquals(app.getString(R.string.store_operation_failed,
            "configuration $LOBBY is not installed or is damaged"), ShadowToast.getTextOfLatestToast())
        // A failed activation must leave the kiosk out of its applying state.
        assertFalse(app.kiosk.applyingConfiguration)
        // On relisting, the damaged entry's header begins with its id rather than its name, and
        // its reason names the secret store.
        assertTrue(texts(setup).any { it.startsWith("$LOBBY\n") && it.contains("missing from the secret store") })
    }

    private companion object {
        const val LOBBY = "ef898a8e-9e37-48db-b859-51031906a69d"
        const val FOYER = "4eb2c425-1a89-4805-aad7-72299b142e0e"
        const val BROKEN = "0b0e9b49-3f7c-4f57-9d0e-1a2b3c4d5e6f"
    }
}
