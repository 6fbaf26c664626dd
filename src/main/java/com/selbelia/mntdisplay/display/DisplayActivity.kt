package com.selbelia.mntdisplay.display

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.selbelia.mntdisplay.App
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.boot.LaunchMarker
import com.selbelia.mntdisplay.contract.DisplayConfig
import com.selbelia.mntdisplay.contract.OriginDecision
import com.selbelia.mntdisplay.contract.OriginPolicy
import com.selbelia.mntdisplay.core.Backoff
import com.selbelia.mntdisplay.core.CookieInstallSequencer
import com.selbelia.mntdisplay.core.KeyEventRing
import com.selbelia.mntdisplay.core.KioskGuard
import com.selbelia.mntdisplay.core.PreflightCode
import com.selbelia.mntdisplay.core.Rfc3339
import com.selbelia.mntdisplay.core.SessionCookie
import com.selbelia.mntdisplay.core.SessionRenewal
import com.selbelia.mntdisplay.diag.DisplayLayoutInfo
import com.selbelia.mntdisplay.net.DisplayClient
import com.selbelia.mntdisplay.pin.PinDialog
import com.selbelia.mntdisplay.setup.SetupActivity
import com.selbelia.mntdisplay.store.ConfigStore

/**
 * The kiosk display screen. Loads the configured display page in a
 * WebView and runs the startup state machine, the HTTP preflight, the
 * session-cookie injection and the PIN long-press gesture.
 */
class DisplayActivity : AppCompatActivity(), DisplayWebViewClient.Listener {

    private lateinit var app: App
    private lateinit var container: FrameLayout
    private lateinit var overlay: StatusOverlay
    private lateinit var kioskHint: TextView

    private var state: DisplayState = DisplayState.IDLE
    private var activeConfig: DisplayConfig? = null
    private var activeKey: String? = null
    private var webView: WebView? = null

    private val main = Handler(Looper.getMainLooper())
    private val backoff = Backoff()
    /**
     * Created on the first cookie install. Its delayed steps are posted to the main handler, so
     * they run on the UI thread and cancelTimers does not remove them.
     */
    private val cookieSequencer: CookieInstallSequencer by lazy {
        CookieInstallSequencer(
            store = WebViewCookieStore(),
            scheduler = { delayMs, action -> main.postDelayed({ action() }, delayMs) },
        )
    }
    private var launchSource: String = SOURCE_MANUAL
    private var lastLaunchSource: String = SOURCE_MANUAL
    private var activatedNote: String? = null
    private var lastNote: String? = null
    private var failureAttempt = 0
    // Consecutive post-load failures with no stable SHOWING in between;
    // raises the reconnect backoff (see onPostLoadFailure).
    private var postLoadFailureStreak = 0
    private var preflightInFlight = false
    // Session re-establishment: the current cookie value, its deadline on
    // the elapsed clock, a one-shot flag to reuse a still-fresh session on
    // the next load, and a lock so session checks aren't stacked.
    private var sessionCookieValue: String? = null
    private var sessionDeadlineElapsed: Long? = null
    private var reuseSessionOnNextLoad = false
    private var sessionCheckInFlight = false
    private var retryDueAtElapsed = 0L
    // Per-WebView installer for the viewport contract (see ViewportInjector).
    // Recreated with each WebView; null while no WebView exists.
    private var viewportInjector: ViewportInjector? = null
    // Layout width last applied to the viewport.
    private var appliedLayoutWidth = LayoutWidth.DEFAULT
    private var showingSinceElapsed = 0L
    private var loadDueAtElapsed = 0L
    private var setupAutoOpened = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * A run after the state has moved on does nothing. With no config (the transient key-store
     * path), the store is re-read instead of preflighting.
     */
    private val retryRunnable = Runnable {
        if (state == DisplayState.FAILURE) {
            state = DisplayState.IDLE
            if (activeConfig == null) syncWithStore() else startPipeline()
        }
    }
    private val countdownRunnable = object : Runnable {
        override fun run() {
            // Stops rescheduling itself once FAILURE is left.
            if (state != DisplayState.FAILURE) return
            // Whole seconds, truncated: 4_900 ms left shows 4. A due time already past shows 0,
            // not a negative number.
            val remaining = ((retryDueAtElapsed - SystemClock.elapsedRealtime()) / 1000).coerceAtLeast(0)
            overlay.setCountdown(remaining.toInt())
            main.postDelayed(this, 1000)
        }
    }
    private val loadTimeoutRunnable = Runnable {
        // A page that finished earlier has already left LOADING, so only a load still pending
        // after 30 s fails.
        if (state == DisplayState.LOADING) {
            Log.w(TAG, "main frame did not finish within 30 s")
            onFailure(PreflightCode.UNREACHABLE, DisplayClient.Result(
                PreflightCode.UNREACHABLE, detail = getString(R.string.status_load_timed_out),
            ))
        }
    }
    private val loadCountdownRunnable = object : Runnable {
        override fun run() {
            // Stops rescheduling itself once LOADING is left.
            if (state != DisplayState.LOADING) return
            val remaining = ((loadDueAtElapsed - SystemClock.elapsedRealtime()) / 1000).coerceAtLeast(0)
            overlay.setLoadCountdown(remaining.toInt())
            main.postDelayed(this, 1000)
        }
    }

    // --- kiosk hint ----------------------------------------------------------

    private var kioskLockActive = false   // Back/Escape swallowed + hint shown
    private val kioskHintHide = Runnable { kioskHint.visibility = View.GONE }

    private val sessionRenewalRunnable = Runnable { runSessionRenewal() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as App
        launchSource = intent?.getStringExtra(EXTRA_LAUNCH_SOURCE) ?: SOURCE_MANUAL
        // launchSource stays as set at creation; lastLaunchSource follows each new intent.
        lastLaunchSource = launchSource
        takeActivatedNote(intent)
        app.bootLogger.log("activity_create", mapOf("launchSource" to launchSource))
        app.kiosk.onDisplayLaunched(launchSource)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_display)
        container = findViewById(R.id.display_container)
        overlay = StatusOverlay(findViewById(R.id.status_overlay))
        kioskHint = findViewById(R.id.kiosk_hint)
        // Stays shown until syncWithStore in onResume sets the real state.
        overlay.showNoConfig()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val source = intent.getStringExtra(EXTRA_LAUNCH_SOURCE) ?: SOURCE_MANUAL
        lastLaunchSource = source
        takeActivatedNote(intent)
        app.bootLogger.log("activity_new_intent",
            mapOf("intentSource" to source, "launchSource" to launchSource))
        app.kiosk.onDisplayLaunched(source)
    }

    /** Configs activation hand-off: the name rides the launch intent
     *  and becomes a transient note on the connecting/loading overlay. */
    private fun takeActivatedNote(intent: Intent?) {
        val name = intent?.getStringExtra(EXTRA_ACTIVATED_NAME) ?: return
        // Removed so the same intent object doesn't produce the note a second time.
        intent.removeExtra(EXTRA_ACTIVATED_NAME)
        activatedNote = getString(R.string.configs_activated, name)
    }

    /**
     * The note for the loading overlay: a post-recovery reason takes
     * precedence; otherwise [activatedNote], which stays until a page shows.
     */
    private fun loadingNote(): String? =
        lastNote ?: activatedNote

    override fun onResume() {
        super.onResume()
        LaunchMarker.markResumed(this)
        app.bootLogger.log("activity_resume",
            mapOf("launchSource" to launchSource, "resumeSource" to lastLaunchSource))
        applyImmersive()
        registerNetworkCallback()
        syncWithStore()
        applyLayoutPreference()
        // Re-read the kiosk lock live.
        kioskLockActive = KioskGuard.consumesExitKeys(
            DisplayPreferences.kioskLock(this), provisioned = app.configStore.activeConfigId() != null,
        )
    }

    override fun onPause() {
        cancelTimers()
        main.removeCallbacks(longPressRunnable)
        // A hold cut short by a pause can neither fire later nor make the next UP look like the
        // end of a fired press.
        heldConfirmKey = -1
        longPressFired = false
        unregisterNetworkCallback()
        super.onPause()
    }

    override fun onStop() {
        // Dismissing here also runs the dismiss listener, which clears the kiosk's PIN-open flag.
        pinDialog?.dismiss()
        main.removeCallbacks(kioskHintHide)
        kioskHint.visibility = View.GONE
        super.onStop()
    }

    override fun onDestroy() {
        cancelTimers()
        pinDialog?.dismiss()
        destroyWebView()
        super.onDestroy()
    }

    /**
     * Acknowledges a swallowed exit key: a brief hint so the press reads as
     * a deliberate no-op.
     */
    private fun showKioskHint() {
        kioskHint.visibility = View.VISIBLE
        main.removeCallbacks(kioskHintHide)
        main.postDelayed(kioskHintHide, KIOSK_HINT_MS)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars come back on swipe and around other windows, so they are hidden again whenever
        // focus returns.
        if (hasFocus) applyImmersive()
    }

    private fun applyImmersive() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insets = WindowInsetsControllerCompat(window, findViewById(R.id.display_root))
        insets.hide(WindowInsetsCompat.Type.systemBars())
        insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // --- config sync + the pipeline -----------------------------------------

    /** Reconcile the UI with [ConfigStore]; react only to real changes. */
    private fun syncWithStore() {
        when (val result = app.configStore.loadActive()) {
            null -> {
                activeConfig = null
                activeKey = null
                state = DisplayState.IDLE
                cancelTimers()
                destroyWebView()
                overlay.showNoConfig()
                // Setup opens automatically only once, until an Ok load re-arms setupAutoOpened.
                if (!setupAutoOpened) {
                    setupAutoOpened = true
                    openSetup()
                }
            }
            is ConfigStore.LoadResult.Broken -> {
                activeConfig = null
                activeKey = null
                cancelTimers()
                destroyWebView()
                if (result.transient) {
                    // The key store is momentarily unreadable: back off and
                    // re-read. Setup is not auto-opened here.
                    state = DisplayState.FAILURE
                    // Post-increment: this delay uses the current attempt and the next failure
                    // uses the one after.
                    val delay = backoff.delayMs(failureAttempt++)
                    overlay.showFailure(
                        getString(R.string.status_key_store_unavailable_code),
                        getString(R.string.status_key_store_unavailable), result.reason,
                    )
                    retryDueAtElapsed = SystemClock.elapsedRealtime() + delay
                    main.postDelayed(retryRunnable, delay)
                    main.post(countdownRunnable)
                } else {
                    // The config value is unreadable: show the notice and
                    // open Setup once. The setupAutoOpened flag re-arms on
                    // the next healthy load.
                    state = DisplayState.FAILURE
                    overlay.showFailure(
                        "MALFORMED_CONFIG", PreflightText.describe(this, PreflightCode.MALFORMED_CONFIG),
                        result.reason + "\n\n" + getString(R.string.setup_recovery_unreadable),
                    )
                    if (!setupAutoOpened) {
                        setupAutoOpened = true
                        openSetup()
                    }
                }
            }
            is ConfigStore.LoadResult.Ok -> {
                // Re-arms automatic Setup for any later missing or broken config.
                setupAutoOpened = false
                val loaded = result.loaded
                // A null activeConfig yields null, and "== true" turns that into "changed", so the
                // first Ok load always starts the pipeline.
                val unchanged = activeConfig?.let {
                    it.configId == loaded.config.configId &&
                        it.revision == loaded.config.revision &&
                        it.canonicalJson == loaded.config.canonicalJson &&
                        activeKey == loaded.key
                } == true
                if (!unchanged) {
                    activeConfig = loaded.config
                    activeKey = loaded.key
                    // A new config means a new preflight: old session and
                    // failure bookkeeping belong to the old generation.
                    sessionCookieValue = null
                    sessionDeadlineElapsed = null
                    app.sessionExpiresAtEpochMs = null
                    app.lastSessionWarnings = emptyList()
                    failureAttempt = 0
                    postLoadFailureStreak = 0
                    reuseSessionOnNextLoad = false
                    cancelTimers()
                    destroyWebView()
                    state = DisplayState.IDLE
                    startPipeline()
                } else {
                    // onPause cancelled every timer. On resume with an unchanged config, each
                    // state re-arms what it needs: the load watchdog, the renewal timer or an
                    // immediate retry.
                    when (state) {
                        // Foreground return: retry now, don't wait for the
                        // leftover retry timer.
                        DisplayState.FAILURE -> retryNow()
                        DisplayState.IDLE -> startPipeline()
                        DisplayState.LOADING -> armLoadWatchdog()
                        DisplayState.SHOWING -> scheduleSessionRenewal()
                        DisplayState.PREFLIGHT -> { /* in flight */ }
                    }
                }
            }
        }
    }

    private fun startPipeline() {
        val config = activeConfig ?: return
        // A preflight already running, including a background renewal, owns the next state change.
        if (preflightInFlight) return
        cancelTimers()
        // Fails fast as NO_NETWORK without a request; the network callback retries once a network
        // becomes available.
        if (!hasDefaultRoute()) {
            onFailure(PreflightCode.NO_NETWORK, null)
            return
        }
        // Recovery: a session that is still fresh is reused — reload
        // without a new preflight.
        if (reuseSessionOnNextLoad && canReuseSession(config)) {
            reuseSessionOnNextLoad = false
            overlay.showLoading(loadingNote())
            loadDisplay(config)
            return
        }
        // One-shot: cleared even when the session is no longer fresh enough, so a later retry runs
        // a full preflight.
        reuseSessionOnNextLoad = false
        state = DisplayState.PREFLIGHT
        preflightInFlight = true
        overlay.showConnecting(config.derived.baseOrigin, activatedNote)
        val key = activeKey           // captured for the background thread
        app.executor.execute {
            val result = app.displayClient.preflight(config, key)
            // Taken on the worker right after the response, so time spent queued for the main
            // thread does not push the session deadline later.
            val receivedElapsed = SystemClock.elapsedRealtime()
            main.post {
                // Cleared before the supersede check so that a stale result still releases the
                // lock. Otherwise startPipeline and reestablishSession would keep returning early.
                preflightInFlight = false
                app.lastPreflightSummary = result.summary()
                app.lastPreflightUtc = Rfc3339.nowUtc()
                // Identity comparison. syncWithStore swaps in a new config object only when the
                // config or key changed, so a mismatch means this preflight belongs to an older
                // generation. The newer config's startPipeline returned on the lock and left the
                // state IDLE, so it runs now.
                if (activeConfig !== config || isFinishing) {  // superseded meanwhile
                    if (state == DisplayState.IDLE && !isFinishing) startPipeline()
                    return@post
                }
                onPreflight(config, result, receivedElapsed)
            }
        }
    }

    private fun onPreflight(config: DisplayConfig, result: DisplayClient.Result, receivedElapsed: Long) {
        Log.i(TAG, "preflight: ${result.summary()}")
        if (result.code != PreflightCode.OK) {
            onFailure(result.code, result)
            return
        }
        recordSession(result, receivedElapsed)
        // A successful preflight clears any recovery note, unless the revision was superseded.
        lastNote = if (result.revisionSuperseded) getString(R.string.status_revision_superseded) else null
        overlay.showLoading(loadingNote())
        val cookie = result.cookie
        if (cookie == null) {
            // Anonymous page mode: no session exists.
            loadDisplay(config)
        } else {
            installCookie(config, cookie) { outcome ->
                // A timed-out install is not terminal: the page loads anyway.
                if (activeConfig === config && !isFinishing) {
                    if (outcome.timedOut) Log.w(TAG, "cookie install callback timed out; loading anyway")
                    loadDisplay(config)
                }
            }
        }
    }

    /** A session can be reused on reload while it stays fresh beyond
     *  [SESSION_REUSE_MARGIN_MS]. */
    private fun canReuseSession(config: DisplayConfig): Boolean =
        config.displayAuth != null && sessionCookieValue != null &&
            SessionRenewal.isFresh(sessionRemainingMs(), SESSION_REUSE_MARGIN_MS)

    private fun sessionRemainingMs(): Long? =
        SessionRenewal.remainingMs(sessionDeadlineElapsed, SystemClock.elapsedRealtime())

    private fun recordSession(result: DisplayClient.Result, receivedElapsed: Long) {
        // The deadline lives on the elapsed clock, which wall-clock changes don't move.
        sessionDeadlineElapsed = SessionRenewal.deadlineElapsedMs(result.lifetimeMs, receivedElapsed)
        app.sessionExpiresAtEpochMs = result.expiresAtEpochMs
        app.lastSessionWarnings = result.warnings
    }

    private fun installCookie(
        config: DisplayConfig,
        cookie: SessionCookie,
        then: (CookieInstallSequencer.Outcome) -> Unit,
    ) {
        val origin = config.derived.baseOrigin
        sessionCookieValue = cookie.value
        cookieSequencer.install(SessionCookie.cookieUrl(origin), cookie.toWebViewCookieString(origin), then)
    }

    private fun loadDisplay(config: DisplayConfig) {
        // Prevents a second loadUrl and a re-armed watchdog while a load is already under way.
        if (state == DisplayState.LOADING) return
        state = DisplayState.LOADING
        val view = webView ?: createWebView(config)
        armLoadWatchdog()
        view.loadUrl(config.derived.displayUrl)
    }

    private fun armLoadWatchdog() {
        main.removeCallbacks(loadTimeoutRunnable)
        main.removeCallbacks(loadCountdownRunnable)
        // The same deadline drives the on-screen countdown and the 30 s timeout.
        loadDueAtElapsed = SystemClock.elapsedRealtime() + LOAD_TIMEOUT_MS
        main.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT_MS)
        main.post(loadCountdownRunnable)
    }

    // --- failures / retry ----------------------------------------------------

    private fun onFailure(code: PreflightCode, result: DisplayClient.Result?) {
        state = DisplayState.FAILURE
        cancelTimers()
        // A revoked display key waits at least REVOKED_FLOOR_MS before retrying.
        val floorMs = if (result?.serverError == "DISPLAY_KEY_REVOKED") REVOKED_FLOOR_MS else 0L
        // The attempt is read before the increment, so the first failure backs off with attempt 0.
        val delay = backoff.delayMs(failureAttempt, result?.retryAfterSeconds, floorMs)
        failureAttempt++
        overlay.showFailure(code.name, PreflightText.describe(this, code), PreflightText.hint(this, result))
        // A non-retryable code posts no timer. Only retryNow, from a new network or a resume with
        // the same config, leaves this screen.
        if (code.isRetryable) {
            retryDueAtElapsed = SystemClock.elapsedRealtime() + delay
            main.postDelayed(retryRunnable, delay)
            main.post(countdownRunnable)
        }
        Log.w(TAG, "failure $code (attempt $failureAttempt, retry in ${delay / 1000} s)")
    }

    /**
     * Failures after the page showed count a streak ([postLoadFailureStreak])
     * that raises the backoff attempt; a SHOWING that lasted at least
     * [STABLE_SHOWING_MS] resets the streak.
     */
    private fun onPostLoadFailure(code: PreflightCode, result: DisplayClient.Result?) {
        val healthySustained = state == DisplayState.SHOWING &&
            showingSinceElapsed > 0L &&
            SystemClock.elapsedRealtime() - showingSinceElapsed >= STABLE_SHOWING_MS
        postLoadFailureStreak = if (healthySustained) 0 else postLoadFailureStreak + 1
        // failureAttempt is reset to 0 on every SHOWING. Without maxOf, a page that fails again
        // after each reload would always retry at attempt 0. Example: three failures, none after a
        // SHOWING of STABLE_SHOWING_MS, give streaks 1, 2 and 3, so the third failure backs off
        // with at least attempt 3.
        failureAttempt = maxOf(failureAttempt, postLoadFailureStreak)
        onFailure(code, result)
    }

    private fun retryNow() {
        // Acts only from FAILURE, and never while a preflight runs, because that result will set
        // the state.
        if (state != DisplayState.FAILURE || preflightInFlight) return
        main.removeCallbacks(retryRunnable)
        main.removeCallbacks(countdownRunnable)
        state = DisplayState.IDLE
        if (activeConfig == null) syncWithStore() else startPipeline()
    }

    /**
     * longPressRunnable and kioskHintHide are handled separately, in onPause and onStop.
     */
    private fun cancelTimers() {
        main.removeCallbacks(retryRunnable)
        main.removeCallbacks(countdownRunnable)
        main.removeCallbacks(sessionRenewalRunnable)
        main.removeCallbacks(loadTimeoutRunnable)
        main.removeCallbacks(loadCountdownRunnable)
    }

    // --- background session re-establishment -------------------------------

    /** Arm the renewal timer from the remaining session lifetime. */
    private fun scheduleSessionRenewal() {
        main.removeCallbacks(sessionRenewalRunnable)
        // No session value means there is nothing to renew.
        if (sessionCookieValue == null) return
        main.postDelayed(
            sessionRenewalRunnable, SessionRenewal.delayMs(sessionRemainingMs()),
        )
    }

    private fun runSessionRenewal() {
        val config = activeConfig ?: return
        if (sessionCookieValue == null) return
        when (state) {
            DisplayState.SHOWING -> reestablishSession(config, whileShowing = true)
            DisplayState.LOADING, DisplayState.PREFLIGHT ->
                main.postDelayed(sessionRenewalRunnable, 5_000)  // try again shortly
            DisplayState.FAILURE, DisplayState.IDLE -> { /* recovery path owns it */ }
        }
    }

    /**
     * Re-preflight in the background without reloading: a successful
     * preflight installs a fresh cookie for the live page.
     *
     * A transient failure while SHOWING, with the current session still
     * valid, retries later instead of tearing the page down; anything else
     * goes through the normal failure path.
     */
    private fun reestablishSession(config: DisplayConfig, whileShowing: Boolean = false) {
        // When another preflight holds the lock, a renewal while showing is retried in 5 s. A call
        // without whileShowing simply returns.
        if (preflightInFlight) {
            if (whileShowing) main.postDelayed(sessionRenewalRunnable, 5_000)
            return
        }
        // Without a key no preflight runs, and the renewal timer is not re-armed here.
        val key = activeKey ?: return
        preflightInFlight = true
        app.executor.execute {
            val result = app.displayClient.preflight(config, key)
            val receivedElapsed = SystemClock.elapsedRealtime()
            main.post {
                preflightInFlight = false
                app.lastPreflightSummary = result.summary()
                app.lastPreflightUtc = Rfc3339.nowUtc()
                // IDLE: a retry, resume or new config found the lock held and returned. A newer
                // config runs its own preflight; for this config, this result is that preflight.
                if (activeConfig !== config) {
                    if (state == DisplayState.IDLE && !isFinishing) startPipeline()
                    return@post
                }
                if (state == DisplayState.IDLE) {
                    onPreflight(config, result, receivedElapsed)
                    return@post
                }
                if (result.code == PreflightCode.OK) {
                    recordSession(result, receivedElapsed)
                    // The cookie is installed for the live page without a reload, so the
                    // completion callback has nothing to do.
                    result.cookie?.let { installCookie(config, it) { } }
                    scheduleSessionRenewal()
                } else if (whileShowing && state == DisplayState.SHOWING &&
                    isTransientRenewalFailure(result.code) &&
                    SessionRenewal.isFresh(sessionRemainingMs(), 0)
                ) {
                    // The existing session still covers the page: retry the
                    // renewal later instead of reloading.
                    val retryMs = SessionRenewal.retryDelayMs(
                        sessionRemainingMs(), result.retryAfterSeconds,
                    )
                    Log.w(TAG, "session renewal failed (${result.summary()}); " +
                        "session still valid, retrying in ${retryMs / 1000} s")
                    main.removeCallbacks(sessionRenewalRunnable)
                    main.postDelayed(sessionRenewalRunnable, retryMs)
                } else {
                    onFailure(result.code, result)
                }
            }
        }
    }

    /**
     * After a sub-resource 401 while SHOWING, check the session instead of
     * reloading: an invalid session is re-established, a valid one keeps the
     * page and refreshes the renewal timer, an inconclusive check changes
     * nothing.
     */
    private fun verifySessionThenReestablish(config: DisplayConfig, cookieValue: String) {
        // One check at a time; further 401s arriving during a check are dropped.
        if (sessionCheckInFlight) return
        sessionCheckInFlight = true
        app.executor.execute {
            val check = app.displayClient.checkSession(config, cookieValue)
            val verifiedElapsed = SystemClock.elapsedRealtime()
            main.post {
                sessionCheckInFlight = false
                // The page may have gone or the config changed while the check ran, and the result
                // then no longer applies.
                if (activeConfig !== config || isFinishing || state != DisplayState.SHOWING) {
                    return@post
                }
                when (check.state) {
                    DisplayClient.SessionState.INVALID -> {
                        Log.w(TAG, "session check after a sub-resource 401: SESSION_INVALID; re-establishing")
                        // The server says the cookie is dead; drop its deadline.
                        sessionDeadlineElapsed = null
                        reestablishSession(config, whileShowing = true)
                    }
                    DisplayClient.SessionState.VALID -> {
                        Log.i(TAG, "session check after a sub-resource 401: still valid; the 401 was resource-specific")
                        // Refresh the deadline only when the server reports a
                        // lifetime; keep the stored expiry if it reports none.
                        check.lifetimeMs?.let { lifetimeMs ->
                            sessionDeadlineElapsed =
                                SessionRenewal.deadlineElapsedMs(lifetimeMs, verifiedElapsed)
                            app.sessionExpiresAtEpochMs =
                                check.expiresAtEpochMs ?: app.sessionExpiresAtEpochMs
                        }
                        scheduleSessionRenewal()
                    }
                    DisplayClient.SessionState.ERROR -> {
                        // Inconclusive: keep the page and the renewal timer.
                        Log.w(TAG, "session check after a sub-resource 401 failed (${check.detail}); " +
                            "keeping the page, renewal timer unchanged")
                    }
                }
            }
        }
    }

    /** Renewal failures that are treated as transient while the page shows. */
    private fun isTransientRenewalFailure(code: PreflightCode): Boolean = when (code) {
        PreflightCode.NO_NETWORK,
        PreflightCode.DNS_FAILURE,
        PreflightCode.UNREACHABLE,
        PreflightCode.TLS_FAILURE,
        PreflightCode.SERVER_ERROR -> true
        else -> false
    }

    // --- WebView lifecycle ---------------------------------------------------

    @Suppress("SetJavaScriptEnabled")
    private fun createWebView(config: DisplayConfig): WebView {
        val view = WebView(this)
        view.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
        )
        // Black behind the page until it paints.
        view.setBackgroundColor(0xFF000000.toInt())
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false       // autoplay
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = false
            setGeolocationEnabled(false)
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            textZoom = 100
            loadWithOverviewMode = true
            useWideViewPort = true
            // Appended to the WebView's default user agent.
            userAgentString = userAgentString + app.webViewUserAgentSuffix()
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
        val policy = DisplayWebViewClient.Policy(
            baseOrigin = config.derived.baseOrigin,
            allowedResourceOrigins = config.policy.allowedResourceOrigins,
            allowYouTube = config.policy.allowYouTube,
        )
        view.webViewClient = DisplayWebViewClient(policy, this)
        view.webChromeClient = WebChromeClient()
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        // Index 0 puts the WebView beneath the container's other children.
        container.addView(view, 0)
        webView = view
        // Created before ensureViewport, which returns false without an injector.
        viewportInjector = ViewportInjector(view)
        appliedLayoutWidth = DisplayPreferences.layoutWidth(this)
        ensureViewport(view, config, appliedLayoutWidth)
        // Re-apply the viewport when the view settles after a size change.
        view.addOnLayoutChangeListener { laid, _, _, _, _, _, _, _, _ ->
            onWebViewLaidOut(laid as WebView, config)
        }
        return view
    }

    /** Re-apply the viewport when the view settles after a size change.
     *  Callbacks for a replaced view or config are ignored. */
    private fun onWebViewLaidOut(view: WebView, config: DisplayConfig) {
        // The listener outlives replacements, so callbacks from an old view or for a superseded
        // config are ignored.
        if (view !== webView || activeConfig !== config) return
        if (!ensureViewport(view, config, appliedLayoutWidth)) return
        if (state == DisplayState.SHOWING) {
            // Only a page that already shows is re-applied here; during a load,
            // onMainFrameFinished does it.
            view.url?.let { viewportInjector?.reapply(it, config.derived.baseOrigin) }
        }
    }

    /** Record the WebView metrics and apply the viewport contract for
     *  [layoutWidth].
     *  @return false when no injector exists or the injector didn't apply. */
    private fun ensureViewport(view: WebView, config: DisplayConfig, layoutWidth: Int): Boolean {
        val injector = viewportInjector ?: return false
        val (viewWidth, viewHeight) = webViewSizePx(view)
        app.webViewMetrics =
            DisplayLayoutInfo.WebViewMetrics(viewWidth, viewHeight, view.settings.textZoom)
        return injector.ensure(
            baseOrigin = config.derived.baseOrigin,
            layoutWidth = layoutWidth,
            widthPx = viewWidth,
            heightPx = viewHeight,
            density = resources.displayMetrics.density,
        )
    }

    /** The view's size in px: the view's own geometry first, the
     *  container's size as fallback, and the window size when neither is
     *  measurable yet. */
    private fun webViewSizePx(view: WebView): Pair<Int, Int> {
        // Each dimension falls back on its own: a 0 view width uses the container width. The
        // window size is used only when either dimension is still unknown.
        val viewW = view.width.takeIf { it > 0 } ?: container.width.takeIf { it > 0 }
        val viewH = view.height.takeIf { it > 0 } ?: container.height.takeIf { it > 0 }
        if (viewW != null && viewH != null) return viewW to viewH
        return DisplayLayoutInfo.windowSizePx(this)
    }

    /** Apply a changed layout-width preference. Without a live page the
     *  value is kept for the next load. */
    private fun applyLayoutPreference() {
        val wanted = DisplayPreferences.layoutWidth(this)
        val view = webView
        val config = activeConfig
        if (view == null || config == null) {
            appliedLayoutWidth = wanted   // any future load paints this width
            return
        }
        if (wanted == appliedLayoutWidth) return
        appliedLayoutWidth = wanted
        ensureViewport(view, config, wanted)
        if (LayoutPreferenceChange.reloadsPage(state)) {
            // Leaves LOADING first, because loadDisplay ignores calls while already LOADING.
            state = DisplayState.IDLE
            overlay.showLoading(loadingNote())
            loadDisplay(config)
        }
    }

    private fun destroyWebView() {
        val view = webView ?: return
        // Cleared before teardown so layout callbacks from this view fail the identity check in
        // onWebViewLaidOut.
        webView = null
        viewportInjector?.clear()
        viewportInjector = null
        // Teardown errors are logged, not rethrown. The field is already cleared, so the view is
        // never reused.
        try {
            view.stopLoading()
            container.removeView(view)
            view.destroy()
        } catch (e: Exception) {
            Log.w(TAG, "WebView destroy failed: ${e.javaClass.simpleName}")
        }
    }

    // --- DisplayWebViewClient.Listener --------------------------------------

    override fun onMainFrameFinished(url: String) {
        val config = activeConfig ?: return
        // Finish events from other origins neither re-apply the viewport nor complete the load.
        if (OriginPolicy.originOf(url) != config.derived.baseOrigin) return  // foreign redirect is finishing
        // Trailing-edge viewport re-apply: covers a size change that landed
        // while the page loaded. The leading-edge paint already ran in
        // createWebView / applyLayoutPreference.
        viewportInjector?.reapply(url, config.derived.baseOrigin)
        // Reaching here outside LOADING, for example on a navigation within a showing page, only
        // re-applies the viewport.
        if (state != DisplayState.LOADING) return
        main.removeCallbacks(loadTimeoutRunnable)
        main.removeCallbacks(loadCountdownRunnable)
        state = DisplayState.SHOWING
        showingSinceElapsed = SystemClock.elapsedRealtime()
        // Resets the backoff. Repeated failures after a page showed are slowed through
        // postLoadFailureStreak instead.
        failureAttempt = 0
        activatedNote = null        // it has done its job once a page shows
        overlay.hide()
        webView?.requestFocus()     // key navigation goes to the page
        scheduleSessionRenewal()
    }

    override fun onMainFrameError(code: PreflightCode, detail: String) {
        // One failure per episode. A second error would raise the attempt again and restart the
        // retry timer.
        if (state == DisplayState.FAILURE) return          // already recovering
        onFailure(code, DisplayClient.Result(code, detail = detail))
    }

    override fun onMainFrameHttpError(status: Int) {
        if (state == DisplayState.FAILURE) return
        // 401 and 403 count as AUTH_FAILURE; every other status counts as SERVER_ERROR.
        val code = if (status == 401 || status == 403) PreflightCode.AUTH_FAILURE else PreflightCode.SERVER_ERROR
        onFailure(code, DisplayClient.Result(code, status,
            anonymous = activeConfig?.displayAuth == null))
    }

    // One interval back, so the first 401 passes the rate limit even in the first minute of uptime.
    private var lastSubResourceAuthReestablishElapsed = -SUBRESOURCE_AUTH_MIN_INTERVAL_MS

    override fun onSubResourceAuthFailure(status: Int) {
        val config = activeConfig ?: return
        if (state != DisplayState.SHOWING) return  // only while a page shows
        if (config.displayAuth == null) {
            // Anonymous mode has no session to recover: a sub-resource 401
            // means the server requires a session the page doesn't have.
            if (status != 401) return
            Log.w(TAG, "anonymous mode: sub-resource 401 from the base origin; " +
                "the server requires a display session")
            onPostLoadFailure(PreflightCode.AUTH_FAILURE, DisplayClient.Result(
                PreflightCode.AUTH_FAILURE,
                status,
                anonymous = true,
            ))
            return
        }
        if (status != 401) return  // only a 401 points at the session
        val cookieValue = sessionCookieValue ?: return
        val nowElapsed = SystemClock.elapsedRealtime()
        // Rate limit: 401s at 0 s and 30 s trigger one check, and the next can run from 60 s on.
        if (nowElapsed - lastSubResourceAuthReestablishElapsed < SUBRESOURCE_AUTH_MIN_INTERVAL_MS) {
            return
        }
        lastSubResourceAuthReestablishElapsed = nowElapsed
        Log.w(TAG, "sub-resource 401 from the base origin; " +
            "verifying the session before re-establishing it")
        // Check first whether the 401 was a session problem at all.
        verifySessionThenReestablish(config, cookieValue)
    }

    override fun onTlsError(detail: String, mainFrame: Boolean) {
        if (!mainFrame) {
            // A sub-resource TLS error is only counted; the display stays up.
            app.subResourceTlsErrors += 1
            Log.w(TAG, "sub-resource TLS error cancelled ($detail); count=${app.subResourceTlsErrors}")
            return
        }
        if (state == DisplayState.FAILURE) return
        onFailure(PreflightCode.TLS_FAILURE, DisplayClient.Result(PreflightCode.TLS_FAILURE, detail = detail))
    }

    override fun onRenderProcessGone(didCrash: Boolean): Boolean {
        // The page process died: count the restart, drop the WebView and let
        // the pipeline reload, reusing a still-fresh session. Return true:
        // handled.
        app.renderProcessRestarts += 1
        app.bootLogger.log("render_process_gone",
            mapOf("crashed" to didCrash, "count" to app.renderProcessRestarts))
        destroyWebView()
        lastNote = getString(R.string.status_render_recovered, app.renderProcessRestarts)
        // Set before onPostLoadFailure: the retry it schedules reaches startPipeline, which
        // consumes this one-shot flag. destroyWebView leaves the state untouched, so the streak
        // check still sees how long the crashed page showed.
        reuseSessionOnNextLoad = true
        onPostLoadFailure(
            PreflightCode.UNREACHABLE,
            DisplayClient.Result(PreflightCode.UNREACHABLE,
                detail = getString(R.string.status_render_crashed, app.renderProcessRestarts)),
        )
        return true
    }

    override fun onBlocked(decision: OriginDecision, origin: String?, mainFrame: Boolean) {
        Log.w(TAG, "blocked ${decision.name} mainFrame=$mainFrame origin=${origin ?: "?"}")
        // Sub-resource blocks, and blocks outside a load, are only logged.
        if (!mainFrame || state != DisplayState.LOADING) return
        // A blocked main-frame load fails with the decision and the blocked
        // origin named.
        onFailure(
            PreflightCode.UNREACHABLE,
            DisplayClient.Result(PreflightCode.UNREACHABLE,
                detail = getString(R.string.status_main_frame_blocked, decision.name, origin ?: "?")),
        )
    }

    /** False only when the connectivity service reports no active network. */
    private fun hasDefaultRoute(): Boolean {
        // Without the service a route is assumed, and the preflight decides.
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        return connectivity.activeNetwork != null
    }

    private fun registerNetworkCallback() {
        // Repeated resumes register only once.
        if (networkCallback != null) return
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks arrive off the main thread; the state machine is only touched
                // on main.
                main.post {
                    if (state == DisplayState.FAILURE) retryNow()
                }
            }
        }
        try {
            connectivity.registerDefaultNetworkCallback(callback)
            // Stored only on success, so unregister never targets a callback that wasn't
            // registered.
            networkCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "network callback registration failed: ${e.javaClass.simpleName}")
        }
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        // Cleared first, so a failed unregister still lets the next onResume register again.
        networkCallback = null
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        try {
            connectivity.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            Log.w(TAG, "network callback unregister failed: ${e.javaClass.simpleName}")
        }
    }

    // --- keys: long-press gesture --------------------------------------------

    private var heldConfirmKey = -1
    private var longPressFired = false
    private val longPressRunnable = Runnable {
        if (heldConfirmKey != -1 && !longPressFired) {
            longPressFired = true
            openPinDialog()
        }
    }

    /**
     * All key events funnel through here so the gesture works even when the
     * WebView has focus. Every event is recorded in the key-event ring first.
     * Back/Escape are swallowed under an active kiosk lock. Holding a confirm
     * key opens the PIN dialog; the UP that ends a fired long press is passed
     * on as cancelled and consumed.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        recordKey(event)
        if (isExitKey(event.keyCode) && kioskLockActive) {
            // The hint appears only on a real release, so a held key shows one hint rather than
            // one per repeat.
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) showKioskHint()
            return true   // swallowed under kiosk lock
        }
        if (isConfirmKey(event.keyCode)) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Auto-repeat DOWNs leave the timer running, so the hold is measured from the
                    // first press.
                    if (event.repeatCount == 0) {
                        heldConfirmKey = event.keyCode
                        longPressFired = false
                        main.removeCallbacks(longPressRunnable)
                        // The hold must exceed the system long-press timeout by 300 ms; with a 500
                        // ms system value, that is 800 ms.
                        val timeoutMs = ViewConfiguration.getLongPressTimeout() + LONG_PRESS_EXTRA_MS
                        main.postDelayed(longPressRunnable, timeoutMs)
                    }
                }
                KeyEvent.ACTION_UP -> {
                    main.removeCallbacks(longPressRunnable)
                    val fired = longPressFired
                    heldConfirmKey = -1
                    longPressFired = false
                    if (fired) {
                        // The page's view received the DOWN. Delivering the UP flagged as
                        // cancelled keeps it from acting as a click.
                        val cancelled = KeyEvent.changeFlags(
                            event, event.flags or KeyEvent.FLAG_CANCELED or KeyEvent.FLAG_CANCELED_LONG_PRESS,
                        )
                        super.dispatchKeyEvent(cancelled)   // balance the framework's DOWN accounting
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun recordKey(event: KeyEvent) {
        val action = when (event.action) {
            KeyEvent.ACTION_DOWN -> "DOWN"
            KeyEvent.ACTION_UP -> "UP"
            else -> "MULTIPLE"
        }
        app.keyEventRing.add(KeyEventRing.describe(
            action = action,
            keyCode = event.keyCode,
            scanCode = event.scanCode,
            repeatCount = event.repeatCount,
            flags = event.flags,
            deviceName = event.device?.name,
            source = event.source,
            elapsedMs = SystemClock.elapsedRealtime(),
        ))
    }

    // --- PIN + setup --------------------------------------------------------

    private var pinDialog: PinDialog? = null

    private fun openPinDialog() {
        if (pinDialog?.isShowing == true) return
        // The store is read fresh rather than taken from activeConfig. Without a healthy config,
        // Setup opens directly with no PIN.
        val loaded = (app.configStore.loadActive() as? ConfigStore.LoadResult.Ok)?.loaded
        if (loaded == null) {
            openSetup()
            return
        }
        // While the setup session is already active the PIN is not asked
        // again: the hold gesture just extends the session.
        if (app.setupSession.isActive) {
            app.setupSession.touch()
            openSetup()
            return
        }
        val dialog = PinDialog(this, loaded.config, app.pinExecutor, onSuccess = {
            // Correct PIN: start the setup session and open Setup.
            app.setupSession.start()
            openSetup()
        })
        // Runs on every dismissal path, including onStop and onDestroy, so the PIN-open flag is
        // always cleared.
        dialog.setOnDismissListener {
            pinDialog = null
            app.kiosk.pinDialogOpen = false
        }
        pinDialog = dialog
        app.kiosk.pinDialogOpen = true
        dialog.show()
    }

    private fun openSetup() {
        startActivity(Intent(this, SetupActivity::class.java))
    }

    companion object {
        private const val TAG = "MntDisplay"
        const val SOURCE_MANUAL = "MANUAL"
        const val SOURCE_BOOT_SERVICE_RETRY = "BOOT_SERVICE_RETRY"
        const val SOURCE_BOOT_RECEIVER = "BOOT_RECEIVER"
        const val SOURCE_KIOSK_REFRONT = "KIOSK_REFRONT"
        /** Configs-screen hand-off: the activated config's name. */
        const val EXTRA_ACTIVATED_NAME = "activatedName"
        const val EXTRA_LAUNCH_SOURCE = "launchSource"
        const val LOAD_TIMEOUT_MS = 30_000L
        /** How long a kiosk-lock key swallow shows its acknowledgment. */
        private const val KIOSK_HINT_MS = 2_000L
        /** A SHOWING that lasts this long resets the post-load failure streak. */
        private const val STABLE_SHOWING_MS = 5L * 60 * 1000
        /** Minimum retry delay after a revoked display key. */
        private const val REVOKED_FLOOR_MS = 5L * 60 * 1000
        /** Remaining session lifetime required to reuse a session on reload. */
        private const val SESSION_REUSE_MARGIN_MS = 60_000L
        /**
         * Minimum spacing between session checks prompted by sub-resource 401s.
         */
        private const val SUBRESOURCE_AUTH_MIN_INTERVAL_MS = 60_000L
        /**
         * Added to the system long-press timeout before the PIN dialog opens.
         */
        private const val LONG_PRESS_EXTRA_MS = 300L

        /** D-pad center / ENTER / numpad ENTER — eligible for the PIN
         *  long-press. */
        fun isConfirmKey(keyCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

        /** Back / Escape — swallowed under an active kiosk lock. */
        fun isExitKey(keyCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
    }
}
