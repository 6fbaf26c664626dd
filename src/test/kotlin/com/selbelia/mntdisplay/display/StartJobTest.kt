/*
 * Starts DisplayActivity from the launcher intent with no config installed and checks that it
 * shows the no-config title and starts SetupActivity on its import tab. A pause and resume
 * afterwards must not start Setup a second time.
 */
package com.selbelia.mntdisplay.display

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.selbelia.mntdisplay.TestDevice
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.setup.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher opens the display; with no config it shows the no-config screen and opens Setup once. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest {

    @Test
    fun launcherWithoutConfigShowsNoConfigAndOpensSetupImportOnce() {
        TestDevice.addPrimaryStorage()
        val app = TestDevice.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(DisplayActivity::class.java, launch).setup()
        val display = controller.get()

        assertEquals(app.getString(R.string.status_no_config_title),
            display.findViewById<TextView>(R.id.status_title).text.toString())
        // nextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts.
        val setupIntent = shadowOf(display).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, setupIntent.component?.className)

        val setup = Robolectric.buildActivity(SetupActivity::class.java, setupIntent).setup().get()
        // The selected import tab shows that the intent asked for Setup's import view.
        assertTrue(setup.findViewById<View>(R.id.tab_import).isSelected)

        controller.pause().resume()
        // Null here means the resume started nothing, which is the "once" in the test name.
        assertNull(shadowOf(display).nextStartedActivity)
    }
}
