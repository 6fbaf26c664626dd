package com.selbelia.mntdisplay.display

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.selbelia.mntdisplay.BuildConfig
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.contract.OriginDecision
import com.selbelia.mntdisplay.core.KioskGuard
import com.selbelia.mntdisplay.core.PreflightCode
import com.selbelia.mntdisplay.net.DisplayClient

/**
 * Kiosk screen that runs one load cycle at a time (preflight, main-frame load, readiness, then
 * show or fail) and retries on failure until a page has shown.
 */
class DisplayActivity : AppCompatActivity() {

    private lateinit var store: ConfigStore
    private lateinit var telemetry: Telemetry
    private lateinit var retry: RetryScheduler

    private lateinit var web: WebView
    private lateinit var overlay: StatusOverlay
    private lateinit var webHost: FrameLayout
    private lateinit var exitHint: TextView
    private lateinit var layoutHint: TextView

    /** Which display size class is active in the WebView. */
    var layoutWidth: Int = DEFAULT_LAYOUT
        private set

    /**
     * Watchdog, retries, the exit hint and the width pulses are all posted here, so
     * removeCallbacks on this handler cancels them.
     */
    private val main = Handler(Looper.getMainLooper())

    private var state: DisplayState = DisplayState.IDLE
    private var config: DisplayConfig? = null
    private var connectivity: ConnectivityManager? = null
    /**
     * True only during the EXIT_CONFIRM_MS window after a first back press.
     */
    private var confirmingExit = false

    /** Page-load watchdog: declares a timeout if the main frame does not finish. */
    private val loadTimeout = Runnable { onMainFrameFailure(LOAD_FAILURE_CODE, "main-frame load timed out") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display)
        // Width changes from the sheet are applied only while a page is SHOWING, and a changed
        // width of 0 is treated as no change.
        supportFragmentManager.setFragmentResultListener(
            LayoutSettingsSheet.RESULT_KEY,
            this
        ) { _, bundle ->
            if (!LayoutPreferenceChange.reloadsPage(state)) {
                return@setFragmentResultListener
            }
            val changedWidth = bundle.getInt(LayoutSettingsSheet.KEY_WIDTH_CHANGED)
            if (changedWidth != 0) {
                applyLayoutWidth(changedWidth)
            }
        }

        store = (application as MntDisplayApp).configStore
        // Needs store, so it must stay after the store assignment.
        telemetry = telemetry(store)
        connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Each retry restarts the whole cycle from preflight.
        retry = RetryScheduler(main) { beginLoad() }

        layoutWidth = DisplayPreferences.layoutWidth(this)

        webHost = findViewById(R.id.web_host)
        exitHint = findViewById(R.id.exit_hint)
        layoutHint = findViewById(R.id.layout_hint)
        web = findViewById(R.id.web)
        overlay = StatusOverlay(findViewById(R.id.overlay))
        applyKioskLock()

        configureWebView()
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleDoubleBackExit()
                }
            }
        )

        // The width was just read from preferences, so it is not written back. State is still IDLE
        // here, so no script pulses run.
        applyLayoutWidth(layoutWidth, persist = false)

        // This snapshot lets the first onResume see an unchanged config and skip a second load.
        config = store.config
        beginLoad()
    }

    override fun onResume() {
        super.onResume()
        val newConfig = store.config
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = Immersive.flags()
        // With no config, pending retries and the watchdog are cancelled, so nothing reloads until
        // a later resume finds a config.
        if (newConfig == null) {
            retry.cancel()
            main.removeCallbacks(loadTimeout)
            config = null
            state = DisplayState.IDLE
            overlay.showNoConfig()
            return
        }
        // A new config starts a fresh cycle with the retry backoff cleared.
        if (config == null || config != newConfig) {
            config = newConfig
            // Allow a fresh load when the configuration changes after a new pairing.
            retry.reset()
            beginLoad()
        }
    }

    /**
     * A resume with an unchanged config does not restart the cancelled retry or watchdog.
     */
    override fun onPause() {
        retry.cancel()
        main.removeCallbacks(loadTimeout)
        super.onPause()
    }

    /** Minimal concrete device/OS info for every auth request. */
    private val deviceInfo: DeviceInfo by lazy { DeviceInfo.current(this) }

    /**
     * The first back press shows the hint for 1.8 s, and a second press within that time finishes
     * the activity.
     */
    private fun handleDoubleBackExit() {
        if (confirmingExit) {
            finish()
            return
        }

        confirmingExit = true
        exitHint.visibility = View.VISIBLE
        main.postDelayed(
            {
                confirmingExit = false
                exitHint.visibility = View.GONE
            },
            EXIT_CONFIRM_MS
        )
    }

    // ------------------------------------------------------------------
    // Loading flow: preflight -> load URL -> await readiness -> show/fail -> retry
    // ------------------------------------------------------------------

    private fun beginLoad() {
        // Without a config or base URL nothing is scheduled, so no retry loop starts.
        val cfg = config ?: return
        if (cfg.baseUrl.isEmpty()) return

        // Only one attempt may be pending, so earlier retries and watchdogs are dropped.
        retry.cancel()
        main.removeCallbacks(loadTimeout)

        // Only the first attempt after entering the display shows the full splash.
        // Later attempts show the loading overlay instead.
        val firstLoad = !loadedOnce
        state = DisplayState.PREFLIGHT
        if (firstLoad) {
            overlay.showConnecting(cfg.baseUrl)
        } else {
            overlay.showLoading(null)
        }
        overlay.setCountdown(null)

        val ctx = this
        // Preflight does network I/O, so it runs off the main thread and posts its result back.
        Thread {
            val result = DisplayClient.preflight(
                baseUrl = cfg.baseUrl,
                displayKey = cfg.displayKey,
                isOnline = { DisplayClient.isOnline(ctx) },
                store = store,
                telemetry = telemetry,
                deviceInfo = deviceInfo
            )
            runOnUiThread {
                // This is an identity check. A config replaced during preflight makes the result
                // stale, so it is dropped.
                if (config !== cfg) return@runOnUiThread  // config changed; ignore stale result
                if (result.code == PreflightCode.OK) {
                    startWebLoad(cfg)
                } else {
                    scheduleRetry(result.code, null)
                }
            }
        }.start()
    }

    private fun startWebLoad(cfg: DisplayConfig) {
        state = DisplayState.LOADING
        // A pending retry keeps its countdown visible.
        if (!retry.active) overlay.setCountdown(null)

        // With a stored asset version the shell URL is loaded with a bearer header. Otherwise
        // modernUrl is loaded with no extra headers.
        val hasNewShell = store.getAssetVersion() != null
        if (!loadedOnce) {
            overlay.showLoading(null)
        } else {
            // Keep the current page visible while the replacement loads.
            if (!hasNewShell) web.evaluateJavascript("if (window.cmCloseOverlays) cmCloseOverlays();", null)
        }

        val cfg2 = cfg
        val loadUrl: String = if (hasNewShell) DisplayClient.SHELL_URL else cfg2.modernUrl
        val headers: Map<String, String> = if (hasNewShell) {
            mapOf("Authorization" to "Bearer ${cfg2.displayKey}")
        } else {
            emptyMap()
        }
        loadMainFrame(cfg2, loadUrl, headers)

        // Arm the load watchdog; readiness is confirmed in onPageFinished (main
        // frame only — sub-resource failures never reset/declare this).
        main.removeCallbacks(loadTimeout)
        // If onMainFrameFinished does not cancel this within LOAD_TIMEOUT_MS, the load fails as
        // UNREACHABLE.
        main.postDelayed(loadTimeout, ConfigStore.LOAD_TIMEOUT_MS)
    }

    private fun loadMainFrame(cfg: DisplayConfig, url: String, headers: Map<String, String>) {
        web.loadUrl(url, headers)
    }

    /**
     * Once a page has shown, failures only schedule a silent retry. Before that they go to
     * telemetry and the failure overlay.
     */
    private fun onMainFrameFailure(code: PreflightCode, detail: String?) {
        state = DisplayState.FAILURE
        main.removeCallbacks(loadTimeout)
        if (loadedOnce) {
            scheduleRetry(code, detail)
            return
        }
        telemetry.report(
            baseUrl = config?.baseUrl,
            displayKey = config?.displayKey,
            phase = Telemetry.Phase.SHELL_LOAD,
            code = code,
            httpStatus = null,
            detail = detail
        )
        val msg = PreflightText.describe(this, code)
        // The countdown returned by the scheduler is shown on the overlay.
        val countdown = retry.scheduleAfterFailure { beginLoad() }
        overlay.showFailure(
            code = code.name,
            humanText = msg,
            detailText = detail?.takeIf { it.isNotEmpty() }?.let { "$it\nRetrying automatically." }
        )
        overlay.setCountdown(countdown)
    }

    /**
     * Preflight failures are not reported to telemetry here. After the first page they only hide
     * the countdown and leave the current page on screen.
     */
    private fun scheduleRetry(code: PreflightCode, detail: String?) {
        state = DisplayState.FAILURE
        main.removeCallbacks(loadTimeout)
        val countdown = retry.scheduleAfterFailure { beginLoad() }
        if (loadedOnce) {
            overlay.setCountdown(null)
            return
        }
        val msg = PreflightText.describe(this, code)
        overlay.showFailure(
            code = code.name,
            humanText = msg,
            detailText = detail?.takeIf { it.isNotEmpty() }?.let { "$it\nRetrying automatically." }
        )
        overlay.setCountdown(countdown)
    }

    /** True once the page has loaded at least once (after that, loads are silent). */
    private var loadedOnce = false

    // ------------------------------------------------------------------
    // WebView configuration & client
    // ------------------------------------------------------------------

    private fun applyKioskLock() {
        // The preference is read again each time, so a toggle takes effect on the next focus gain.
        if (DisplayPreferences.kioskLock(this)) {
            startKioskLock()
        } else {
            stopKioskLock()
        }
    }

    @Suppress("DEPRECATION")
    private fun startKioskLock() {
        if (!KioskGuard.canLock(Build.VERSION.SDK_INT)) return
        window.decorView.systemUiVisibility = Immersive.flags()
        // Bar colors are set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = getColor(R.color.cm_bg)
            window.statusBarColor = getColor(R.color.cm_bg)
        }
        try {
            // If startLockTask throws IllegalArgumentException, the immersive flags stay set and
            // the call is skipped.
            startLockTask()
        } catch (_: IllegalArgumentException) {
            // Lock task not permitted; the immersive flags set above remain in effect.
        }
    }

    /** Releases any active pin and restores bars. Never throws. */
    private fun stopKioskLock() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) stopLockTask()
        } catch (_: IllegalArgumentException) {
            // Not currently pinned — nothing to release.
        }
        // Clearing all flags brings the system bars back.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 0
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The lock and immersive flags are applied again on every focus gain.
        if (hasFocus) applyKioskLock()
    }

    private fun configureWebView() {
        val settings = web.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Lets media autoplay without a tap.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportZoom(false)
        val displayMetrics = resources.displayMetrics
        // The minimum font size depends on screen width and density.
        settings.setMinimumFontSize(KioskTextScale.minimumFontSizeFor(displayMetrics.widthPixels, displayMetrics.density))
        settings.setSupportMultipleWindows(false)
        settings.builtInZoomControls = false

        // Blocks http sub-resources on an https page.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        if (BuildConfig.DEBUG) {
            // Remote debugging is on only in debug builds.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        web.webViewClient = DisplayWebViewClient(
            policy = DisplayWebViewClient.Policy(
                baseOrigin = KioskGuardrails.allowedBaseOrigin(),
                allowedResourceOrigins = BuildConfig.ALLOWED_RESOURCE_ORIGINS.toList(),
                allowYouTube = false,
            ),
            listener = object : DisplayWebViewClient.Listener {
                override fun onBlocked(decision: OriginDecision, origin: String?, mainFrame: Boolean) {
                    // Blocks whose origin cannot be parsed are not reported.
                    if (origin.isNullOrEmpty()) return
                    // Blocked origins are reported as MALFORMED_CONFIG in the SHELL_LOAD phase.
                    telemetry.report(
                        baseUrl = config?.baseUrl,
                        displayKey = config?.displayKey,
                        phase = Telemetry.Phase.SHELL_LOAD,
                        code = PreflightCode.MALFORMED_CONFIG,
                        httpStatus = null,
                        detail = "blocked navigation to disallowed origin",
                        blockedReason = decision.code,
                        blockedOrigin = origin
                    )
                }

                override fun onMainFrameFinished(url: String) {
                    // Finishes for data: and about:blank URLs do not count as readiness.
                    if (url.startsWith("data:") || url.startsWith("about:blank")) return
                    main.removeCallbacks(loadTimeout)
                    // Success clears the retry backoff, so the next failure starts from the first
                    // delay.
                    retry.reset()
                    loadedOnce = true
                    state = DisplayState.SHOWING
                    // Page is rendering → drop the overlay so the page is showing.
                    overlay.hide()
                    web.evaluateJavascript(KioskUserScripts.announceBoot(BuildConfig.VERSION_NAME), null)
                    // The page receives the current width after every load.
                    web.evaluateJavascript(KioskUserScripts.globalLayoutWidth(layoutWidth), null)
                }

                override fun onMainFrameError(code: PreflightCode, detail: String) {
                    onMainFrameFailure(code, detail)
                }

                override fun onMainFrameHttpError(status: Int) {
                    // Only 401 is treated as a failure here. Other main-frame statuses wait for
                    // the finish callback or the watchdog.
                    if (status == 401) {
                        overlay.setCountdown(null)
                        onMainFrameFailure(
                            PreflightCode.AUTH_FAILURE,
                            "WebView HTTP $status"
                        )
                    }
                }

                override fun onSubResourceAuthFailure(status: Int) {
                    web.evaluateJavascript(KioskUserScripts.announceFailureSafeToast(status), null)
                }

                override fun onTlsError(detail: String, mainFrame: Boolean) {
                    // TLS errors on sub-resources are ignored here.
                    if (mainFrame) {
                        onMainFrameFailure(
                            PreflightCode.TLS_FAILURE,
                            "WebView HTTP $detail"
                        )
                    }
                }

                override fun onRenderProcessGone(didCrash: Boolean): Boolean {
                    // Recovery: rebuild the WebView and reload.
                    web.destroy()
                    web = WebView(this@DisplayActivity)
                    configureWebView()
                    webHost.removeAllViews()
                    webHost.addView(web, 0, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    ))
                    beginLoad()
                    // Returning true keeps the app process alive.
                    return true  // handled
                }
            }
        )
    }

    fun openLayoutSettings() {
        LayoutSettingsSheet().show(supportFragmentManager, LayoutSettingsSheet.TAG)
    }

    /**
     * Unknown widths become 1920. When a page is SHOWING the width is sent twice, 500 ms apart.
     */
    fun applyLayoutWidth(width: Int, persist: Boolean = true) {
        layoutWidth = LayoutWidth.normalize(width)
        if (persist) DisplayPreferences.setLayoutWidth(this, layoutWidth)
        applyWidthCaps()
        val currentPage = LayoutPreferenceChange.reloadsPage(state)
        // A delayed second pulse re-applies the width if the page renders its
        // widget after this native update.
        if (currentPage) {
            web.evaluateJavascript(KioskUserScripts.globalLayoutWidth(layoutWidth), null)
            main.postDelayed({
                web.evaluateJavascript(KioskUserScripts.globalLayoutWidth(layoutWidth), null)
            }, 500)
        }
    }

    private fun applyWidthCaps() {
        // DEVICE (0) maps to MATCH_PARENT, and any other value is a fixed pixel width centered
        // horizontally. For example, 1280 gives a 1280 px centered host.
        webHost.layoutParams = FrameLayout.LayoutParams(
            if (layoutWidth == LayoutWidth.DEVICE) FrameLayout.LayoutParams.MATCH_PARENT else layoutWidth,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER_HORIZONTAL
        )
        web.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        updateLayoutHint(true)
    }

    /**
     * The hint is visible only while SHOWING. With visibleBriefly it hides after 2.5 s.
     */
    private fun updateLayoutHint(visibleBriefly: Boolean = false) {
        val active = LayoutPreferenceChange.reloadsPage(state)
        layoutHint.visibility = if (active) View.VISIBLE else View.GONE
        layoutHint.text = if (layoutWidth == LayoutWidth.DEVICE) {
            getString(R.string.layout_width_hint_device)
        } else {
            getString(R.string.layout_width_hint_value, layoutWidth)
        }
        if (active && visibleBriefly) {
            // Repeated changes restart the 2.5 s timer instead of stacking hides.
            main.removeCallbacks(hideLayoutHint)
            main.postDelayed(hideLayoutHint, 2_500)
        }
    }

    private val hideLayoutHint = Runnable { layoutHint.visibility = View.GONE }

    companion object {
        const val EXTRA_TEST_MODE = "testMode"

        private const val EXIT_CONFIRM_MS = 1_800L

        /** Default display layout width. */
        private const val DEFAULT_LAYOUT = 1_920

        /**
         * Watchdog timeouts are reported as UNREACHABLE.
         */
        private val LOAD_FAILURE_CODE = PreflightCode.UNREACHABLE
    }
}
