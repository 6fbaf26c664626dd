/*
 * Tests the setup screen's Status tab under Robolectric against a local MockWebServer standing in
 * for the display's server. The stub config's port is rewritten to the server's port, then
 * installed and activated, and a setup session is started before SetupActivity is built. The
 * preflight's result arrives asynchronously, so the test sleeps and idles the main looper until
 * the summary text appears, for at most 10 s. A DisplayActivity is then opened, and the confirmed
 * Exit to TV must suspend the kiosk, end the session and finish both activities.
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
import com.selbelia.mntdisplay.display.DisplayActivity
import com.selbelia.mntdisplay.kiosk.KioskController
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetAddress

/** The Status tab shows the active config, runs a preflight and exits to the TV. */
@RunWith(RobolectricTestRunner::class)
class StatusTabTest {

    private val app get() = TestDevice.app
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The MNT server of the foyer screen: an anonymous display page. */
    private val server = MockWebServer().apply {
        // Only the foyer display path gets a 200 HTML page and every other path gets 404, so the
        // "OK http=200" summary appears only if the preflight requested that exact path.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/mnt/fullscreen-display-foyer") {
                    MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html></html>")
                } else {
                    MockResponse().setResponseCode(404)
                }
        }
        // Port 0 binds a free loopback port, which the test reads back through server.port.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /**
     * JUnit builds a new instance, and so a new started server, for each test, so each one is shut
     * down here.
     */
    @After
    fun stopServer() = server.shutdown()

    /**
     * Depth-first walk from the content root, each parent listed before its children.
     */
    private fun SetupActivity.views(): List<View> {
        fun walk(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        return walk(content)
    }

    private fun SetupActivity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * single throws when no button, or more than one, shows the label, so a label swap such as Run
     * preflight to its running label is checked exactly.
     */
    private fun SetupActivity.button(label: Int) =
        views().filterIsInstance<Button>().single { it.text == getString(label) }

    @Test
    fun statusShowsTheActiveConfigRunsAPreflightAndExitsToTv() {
        // The textual replace matches only the stub's exact `"port": 8787` spacing; otherwise the
        // config keeps port 8787 and the poll below times out.
        val json = File(System.getProperty("mnt.stub.dir"), "foyer-anonymous.mntdisplay.json").readText()
            .replace("\"port\": 8787", "\"port\": ${server.port}")
        val config = DisplayConfigValidator.validate(json).config!!
        app.configStore.install(config)
        app.configStore.activate(config.configId)
        app.setupSession.start()
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

        assertTrue(setup.findViewById<View>(R.id.tab_status).isSelected)
        assertTrue(setup.texts().containsAll(listOf("Stub foyer (anonymous)", "Foyer (foyer)",
            "http://127.0.0.1:${server.port}/mnt", app.getString(R.string.auth_mode_anonymous))))
        assertTrue(app.getString(R.string.value_na) in setup.texts())

        setup.button(R.string.status_run_preflight).performClick()
        assertFalse(setup.button(R.string.status_preflight_running).isEnabled)
        val end = System.currentTimeMillis() + 10_000
        // Each pass sleeps so the background work can advance, then idles the looper to deliver
        // what it posted; after 10 s check fails and reports the current texts.
        while (setup.texts().none { it.startsWith("OK http=200  [") }) {
            check(System.currentTimeMillis() < end) { "no preflight summary in ${setup.texts()}" }
            Thread.sleep(20)
            looper.idle()
        }
        assertEquals("/mnt/fullscreen-display-foyer", server.takeRequest().path)
        assertTrue(setup.button(R.string.status_run_preflight).isEnabled)

        // The display runs too; Exit to TV (confirmed) suspends the kiosk and finishes both.
        val display = Robolectric.buildActivity(DisplayActivity::class.java).setup().get()
        setup.button(R.string.status_exit_to_tv).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the confirm click posted before the state is asserted.
        looper.idle()
        assertTrue(app.kiosk.isSuspended)
        // The suspension holds for this boot: a restarted app's controller restores it.
        assertTrue(KioskController(app).apply { install() }.isSuspended)
        assertFalse(app.setupSession.isActive)
        assertTrue(setup.isFinishing)
        assertTrue(display.isFinishing)
    }
}
