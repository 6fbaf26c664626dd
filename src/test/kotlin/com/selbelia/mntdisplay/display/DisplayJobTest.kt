/*
 * Drives DisplayActivity under Robolectric against a MockWebServer on the loopback address. Each
 * test queues server responses before the step that uses them, because MockWebServer answers
 * requests in the order they were queued. Time moves in two ways: idleFor advances the main
 * looper's fake clock to run countdowns, and await polls in real time for work that finishes off
 * the main looper. Page events are simulated by calling the shadow WebView's WebViewClient
 * directly. The results are read from the status overlay's texts and from the server's request
 * log.
 */
package com.selbelia.mntdisplay.display

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.TestDevice
import com.selbelia.mntdisplay.contract.DisplayConfig
import com.selbelia.mntdisplay.contract.DisplayConfigValidator
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The display's preflight -> cookie -> page load -> page shown, and its failure screens
 * (code, hint, retry countdown) against an MNT server played by MockWebServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class DisplayJobTest {

    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty response
     * queue and a request count of zero.
     */
    private val server = MockWebServer()
    private val app get() = TestDevice.app
    /**
     * Assertions take URLs from this value, so it must stay the config the activity is running;
     * the config-change test replaces it.
     */
    private lateinit var config: DisplayConfig
    private lateinit var display: DisplayActivity
    private lateinit var controller: ActivityController<DisplayActivity>

    @Before
    fun startServer() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun keyPreflightInstallsCookieLoadsPageAndHidesOverlay() {
        // The preflight POST goes out as soon as the activity starts, so its answer must already
        // be queued.
        server.enqueue(session("tok-lobby-1"))
        launch()

        val web = awaitLoad()
        // This call does not block, because awaitLoad already saw the load, which comes after the
        // POST.
        val post = server.takeRequest()
        assertEquals("POST", post.method)
        assertEquals("/mnt/api/display/v1/session", post.path)
        // The `!!` fails the test if the stub config carries no display key.
        assertEquals("Bearer ${config.displayAuth!!.key}", post.getHeader("Authorization"))
        assertTrue(post.body.readUtf8().contains("\"screenSlug\":\"lobby\""))
        // The Set-Cookie has Path=/mnt, so the cookie is only returned for URLs under /mnt/.
        assertTrue(CookieManager.getInstance().getCookie("${config.derived.baseOrigin}/mnt/")
            .contains("mnt_display_session=tok-lobby-1"))
        val url = config.derived.displayUrl
        assertEquals("http://127.0.0.1:${server.port}/mnt/fullscreen-display-lobby", url)
        assertEquals(app.getString(R.string.status_loading), text(R.id.status_message))
        // The overlay stays up until the page reports that it has finished.
        assertEquals(View.VISIBLE, overlay().visibility)

        // The WebView's own callbacks for the page it was given.
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, url, null)
        client.onPageFinished(web, url)
        // Only the finish of the display URL itself hides the overlay.
        assertEquals(View.GONE, overlay().visibility)

        // A sub-resource 401 at 30 s of uptime checks the session once; the next is rate-limited.
        server.enqueue(json(200,
            """{"expiresAt":"${Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)}"}"""))
        // The session-check response is queued first so that the GET gets an answer.
        idleFor(30)
        val subResource = request("${config.derived.baseOrigin}/mnt/api/data", false)
        val unauthorized = WebResourceResponse("application/json", "utf-8", 401, "Unauthorized", emptyMap(), null)
        client.onReceivedHttpError(web, subResource, unauthorized)
        // The check runs off the main looper, so the test waits up to 5 s in real time; the `!!`
        // fails the test if no request came.
        val check = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("GET /mnt/api/display/v1/session", "${check.method} ${check.path}")
        // One second later is still inside the rate limit, so the second 401 makes no request and
        // takeRequest returns null after 300 ms.
        idleFor(1)
        client.onReceivedHttpError(web, subResource, unauthorized)
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    /** Revoked key (hint, 5 min floor) -> retry -> 503 honouring Retry-After -> retry -> no network. */
    @Test
    fun preflightFailuresShowCodeHintAndCountdown() {
        // The answer is a 401 with no Retry-After, so the countdown uses the 300 s floor for the
        // revoked hint.
        server.enqueue(json(401, """{"error":"DISPLAY_KEY_REVOKED"}"""))
        launch()
        awaitTitle("AUTH_FAILURE")
        assertEquals(app.getString(R.string.auth_hint_revoked), text(R.id.status_detail))
        assertEquals(app.getString(R.string.status_retry_in, 300), text(R.id.status_countdown))

        server.enqueue(json(503, """{"error":"MAINTENANCE"}""").setHeader("Retry-After", "120"))
        // Running out the 300 s countdown fires the retry, which consumes the 503.
        idleFor(300)
        awaitTitle("SERVER_ERROR")
        // The detail joins the HTTP status and the error code from the body.
        assertEquals("HTTP 503 - MAINTENANCE", text(R.id.status_detail))
        // The Retry-After value of 120 is used as the wait.
        assertEquals(app.getString(R.string.status_retry_in, 120), text(R.id.status_countdown))
        // Each preflight attempt made exactly one request.
        assertEquals(2, server.requestCount)

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info the device looks offline, so the preflight fails before it
        // contacts the server.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        idleFor(120)
        awaitTitle("NO_NETWORK")
        assertEquals(app.getString(R.string.preflight_NO_NETWORK), text(R.id.status_message))
        // Third failure in a row: 20 s backoff; no request was made.
        assertEquals(app.getString(R.string.status_retry_in, 20), text(R.id.status_countdown))
        // The request count is unchanged, which shows the offline preflight sent nothing.
        assertEquals(2, server.requestCount)
    }

    /**
     * A page that never finishes times out after 30 s; on the retry a foreign main frame is blocked,
     * on the next the page answers 401. Each preflight succeeds, and the backoff still grows.
     */
    @Test
    fun loadTimeoutBlockedMainFrameOriginAndHttpErrorBackOff() {
        // Only a session is queued, and no page callback is invoked, so the load never finishes
        // and the 30 s load timeout runs.
        server.enqueue(session("tok-a"))
        launch()
        val web = awaitLoad()
        assertEquals(app.getString(R.string.status_load_timeout_in, 30), text(R.id.status_countdown))
        idleFor(29)
        // After 29 s the countdown shows 1 second left.
        assertEquals(app.getString(R.string.status_load_timeout_in, 1), text(R.id.status_countdown))
        idleFor(1)
        assertEquals("UNREACHABLE", text(R.id.status_title))
        assertEquals(app.getString(R.string.status_load_timed_out), text(R.id.status_detail))
        // The backoff in this test goes 5, 10 and then 20 s over three failures in a row, even
        // though every preflight succeeds.
        assertEquals(app.getString(R.string.status_retry_in, 5), text(R.id.status_countdown))

        server.enqueue(session("tok-b"))
        // The retry's preflight runs off the main looper, so await polls until the loading message
        // is back.
        idleFor(5)
        await("reload") { text(R.id.status_message) == app.getString(R.string.status_loading) }
        val client = shadowOf(web).webViewClient
        val foreign = "https://example.org/takeover"
        // A finish reported for a foreign origin does not show the page.
        client.onPageFinished(web, foreign)
        assertEquals(View.VISIBLE, overlay().visibility)
        // Returning true keeps the WebView from navigating to the foreign origin.
        assertTrue(client.shouldOverrideUrlLoading(web, request(foreign, true)))
        // Zero-length idling runs the tasks already due, which shows the failure screen posted by
        // the block.
        idleFor(0)
        assertEquals("UNREACHABLE", text(R.id.status_title))
        // The detail names the rule and gives the origin alone, without the path.
        assertEquals(app.getString(R.string.status_main_frame_blocked, "BLOCK_MAIN_FRAME_ORIGIN",
            "https://example.org"), text(R.id.status_detail))
        assertEquals(app.getString(R.string.status_retry_in, 10), text(R.id.status_countdown))

        server.enqueue(session("tok-c"))
        idleFor(10)
        await("reload") { text(R.id.status_message) == app.getString(R.string.status_loading) }
        // A 401 on the main frame of the display URL fails the load outright, whereas a
        // sub-resource 401 only checks the session.
        client.onReceivedHttpError(web, request(config.derived.displayUrl, true),
            WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", emptyMap(), null))
        idleFor(0)
        assertEquals("AUTH_FAILURE", text(R.id.status_title))
        assertEquals(app.getString(R.string.status_retry_in, 20), text(R.id.status_countdown))
    }

    /** A config changed in Setup while the old config's preflight waits: the new config's preflight follows. */
    @Test
    fun configChangedDuringPreflightRunsTheNewConfigsPreflight() {
        // MockWebServer holds a request while its queue is empty, which keeps the old config's
        // POST pending.
        launch()    // nothing queued: the preflight waits at the server
        // This confirms that the old preflight is in flight before the config changes.
        server.takeRequest(5, TimeUnit.SECONDS)!!
        controller.pause()
        // The new config is installed while the activity is paused, so resume is the first point
        // at which it can see the change.
        config = stubConfig(2)
        app.configStore.install(config)
        controller.resume()
        // The first queued answer releases the held old request, and the second answers the new
        // config's preflight.
        server.enqueue(session("tok-old"))
        server.enqueue(session("tok-new"))
        awaitLoad()
        // The first POST was already taken at the earlier takeRequest, so this call returns the
        // next one, sent for revision 2.
        assertTrue(server.takeRequest().body.readUtf8().contains("\"revision\":2"))
    }

    /** A main-frame 401 while a session renewal waits: the retry fires, the renewed session loads the page. */
    @Test
    fun retryDuringSessionRenewalReloadsWithTheRenewedSession() {
        server.enqueue(session("tok-1"))
        launch()
        val web = awaitLoad()
        val client = shadowOf(web).webViewClient
        // Finishing the page hides the overlay, so the later 401s reach the session handling of a
        // shown page.
        client.onPageFinished(web, config.derived.displayUrl)
        // A sub-resource 401, the session check says invalid, and the renewal waits at the server.
        server.enqueue(json(401, """{"error":"SESSION_INVALID"}"""))
        val unauthorized = WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", emptyMap(), null)
        val subResource = request("${config.derived.baseOrigin}/mnt/api/data", false)
        client.onReceivedHttpError(web, subResource, unauthorized)
        // Three requests in all: the first POST, the GET check and the pending renewal.
        await("renewal") { server.requestCount == 3 }
        client.onReceivedHttpError(web, request(config.derived.displayUrl, true), unauthorized)
        // The main-frame 401 is the first failure, with a 5 s backoff, so five fake seconds fire
        // the retry while the renewal still waits.
        idleFor(5)
        assertEquals("AUTH_FAILURE", text(R.id.status_title))
        // The waiting request receives tok-2, and the reload has to use that renewed session, as
        // the cookie check shows.
        server.enqueue(session("tok-2"))
        await("reload") { text(R.id.status_message) == app.getString(R.string.status_loading) }
        assertTrue(CookieManager.getInstance().getCookie("${config.derived.baseOrigin}/mnt/")
            .contains("mnt_display_session=tok-2"))
    }

    // --- helpers ---------------------------------------------------------------------------

    /** Installs and activates the keyed stub config pointed at [server], as Setup does, then launches. */
    private fun launch() {
        // Revision 1 is the stub's own value, so the revision replacement leaves the text as it
        // is.
        config = stubConfig(1)
        app.configStore.install(config)
        // Activation makes this config the one that the display loads.
        app.configStore.activate(config.configId)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through create, start, resume and visible, which starts the
        // preflight.
        controller = Robolectric.buildActivity(DisplayActivity::class.java, launch).setup()
        display = controller.get()
    }

    private fun stubConfig(revision: Int): DisplayConfig {
        // Both replacements need the stub's exact text, `"port": 8787` and `"revision": 1`; if
        // that text differs, replace changes nothing and the config keeps port 8787.
        val json = File(System.getProperty("mnt.stub.dir") ?: "stubs", "lobby-key.mntdisplay.json").readText()
            .replace("\"port\": 8787", "\"port\": ${server.port}")
            .replace("\"revision\": 1", "\"revision\": $revision")
        // The `!!` fails the test if validation returns no config.
        return DisplayConfigValidator.validate(json).config!!
    }

    /**
     * expiresAt is one hour ahead and cut to whole seconds, which matches the cookie's Max-Age of
     * 3600.
     */
    private fun session(token: String) = json(200,
        """{"expiresAt":"${Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)}","warnings":[]}""")
        .addHeader("Set-Cookie", "mnt_display_session=$token; Max-Age=3600; Path=/mnt; HttpOnly; SameSite=Lax")

    private fun json(status: Int, body: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body)

    private fun overlay(): View = display.findViewById(R.id.status_overlay)

    private fun text(id: Int): String = display.findViewById<TextView>(id).text.toString()

    /**
     * This runs main-looper tasks due within the fake interval; it does not wait for background
     * threads.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Waits for the preflight on the app's executor, then for the display URL in the WebView. */
    private fun awaitLoad(): WebView {
        var web: WebView? = null
        await("display URL loaded") {
            // The WebView is expected as the container's first child, and as? yields null until it
            // is there.
            web = display.findViewById<FrameLayout>(R.id.display_container).getChildAt(0) as? WebView
            web?.let { shadowOf(it).lastLoadedUrl } == config.derived.displayUrl
        }
        return web!!
    }

    private fun awaitTitle(title: String) = await("title $title") { text(R.id.status_title) == title }

    /**
     * The loop polls in real time for up to 5 s. Each round idles the main looper so that results
     * posted from other threads are delivered, then sleeps 20 ms.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * This is a minimal request in which only the URL and the main-frame flag vary.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
