/*
 * Checks the Display tab of Setup and its effect on a running display. A local HTTP server serves
 * a one-line page, and the foyer stub is rewritten to point at its port, then installed and
 * activated. The display activity loads that page into a WebView. Its load is finished by hand so
 * that the viewport script can be read. Setup then steps the stored layout width and flips the
 * kiosk lock. Pausing and resuming the display must reload the page at the new width.
 */
package com.selbelia.mntdisplay.setup

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.TestDevice
import com.selbelia.mntdisplay.contract.DisplayConfigValidator
import com.selbelia.mntdisplay.display.DisplayActivity
import com.selbelia.mntdisplay.display.DisplayPreferences
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

/** The Display tab steps the stored layout width and toggles the kiosk lock; the display applies the width on resume. */
@RunWith(RobolectricTestRunner::class)
class DisplayPanelJobTest {

    private val app get() = TestDevice.app

    /** The anonymous display page, as the MNT server serves it. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = "<html><body>display</body></html>".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            // use closes the response stream, which ends the exchange for the client.
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun button(setup: SetupActivity, label: String): Button =
        views(setup.content).filterIsInstance<Button>().single { it.text == label }

    /**
     * Unlike the other helpers, this keeps Buttons, since layout values are checked as plain text.
     */
    private fun texts(setup: SetupActivity) = views(setup.content).filterIsInstance<TextView>().map { it.text.toString() }

    private fun webView(display: DisplayActivity) =
        views(display.findViewById(R.id.display_container)).filterIsInstance<WebView>().singleOrNull()

    /** Finishes the page load the way the WebView reports it; returns the viewport script it ran. */
    private fun finishLoad(display: DisplayActivity): String {
        val web = webView(display)!!
        // Robolectric's WebView does not finish loads itself, so the client's onPageFinished is
        // called with the last loaded URL; the display then injects its viewport script.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        return shadowOf(web).lastEvaluatedJavascript
    }

    @Test
    fun stepsWidthTogglesKioskLockAndTheDisplayAppliesTheWidthOnResume() {
        // Depends on the stub containing exactly "port": 8787, with that spacing; otherwise the
        // config would still point at the old port.
        val json = File(System.getProperty("mnt.stub.dir") ?: "stubs", "foyer-anonymous.mntdisplay.json").readText()
            .replace("\"port\": 8787", "\"port\": ${server.address.port}")
        val config = DisplayConfigValidator.validate(json).config!!
        app.configStore.install(config)
        app.configStore.activate(config.configId)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val displayController = Robolectric.buildActivity(DisplayActivity::class.java, launch).setup()
        val display = displayController.get()
        val main = shadowOf(Looper.getMainLooper())
        // Polls for up to 200 × 50 ms = 10 s, because the display adds its WebView only after work
        // that idling alone does not complete.
        for (i in 0 until 200) {
            if (webView(display) != null) break
            main.idle(); Thread.sleep(50)
        }
        // Before any change the viewport is laid out at 1920 px wide.
        assertTrue(finishLoad(display).contains("var content = 'width=1920,"))

        app.setupSession.start()   // as a right PIN does
        TestDevice.addPrimaryStorage()
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        setup.findViewById<View>(R.id.tab_display).performClick()
        // Next steps 1920 → 2560, then 2560 → 0; 0 is shown as the device width, and Previous goes
        // from 0 back to 2560.
        button(setup, app.getString(R.string.display_layout_next)).performClick()
        assertEquals(2560, DisplayPreferences.layoutWidth(app))
        assertTrue(texts(setup).contains(app.getString(R.string.display_layout_px, 2560)))
        button(setup, app.getString(R.string.display_layout_next)).performClick()
        assertEquals(0, DisplayPreferences.layoutWidth(app))
        assertTrue(texts(setup).contains(app.getString(R.string.display_layout_device_width)))
        button(setup, app.getString(R.string.display_layout_previous)).performClick()
        assertEquals(2560, DisplayPreferences.layoutWidth(app))

        // The button labelled "on" reflects the current state; pressing it turns the lock off.
        button(setup, app.getString(R.string.display_kiosk_lock_on)).performClick()
        assertFalse(DisplayPreferences.kioskLock(app))
        // button() throws unless the label has changed to "off", so this line is itself the check.
        button(setup, app.getString(R.string.display_kiosk_lock_off))   // the label follows the setting
        // The most recent kiosk_preference entry in the boot log must record enabled = false.
        assertEquals(false, app.bootLog.readAll().last { it["event"] == "kiosk_preference" }["enabled"])

        // Back on the display: the showing page is reloaded and laid out at the new width.
        val overlay = display.findViewById<View>(R.id.status_overlay)
        assertEquals(View.GONE, overlay.visibility)
        // Resuming shows the status overlay while the page reloads, and the new script uses the
        // 2560 px width stored in preferences.
        displayController.pause().resume()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(finishLoad(display).contains("var content = 'width=2560,"))
    }
}
