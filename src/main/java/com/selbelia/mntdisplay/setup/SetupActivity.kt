package com.selbelia.mntdisplay.setup

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.selbelia.mntdisplay.App
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.display.DisplayActivity
import com.selbelia.mntdisplay.importer.ImportFlow
import com.selbelia.mntdisplay.pin.PinDialog
import com.selbelia.mntdisplay.store.ConfigStore
import com.selbelia.mntdisplay.ui.TvUi

/**
 * The PIN-gated setup menu.
 *
 * One screen, five tabs: Status, Configurations, Import, Display and Diagnostics.
 */
class SetupActivity : AppCompatActivity() {

    enum class Tab { STATUS, CONFIGURATIONS, IMPORT, DISPLAY, DIAGNOSTICS }

    /**
     * How far the setup menu may be used right now:
     * - OPEN: no config is provisioned yet, or a setup session is live.
     * - LOCKED: the active config loads but no session is live — entry is the PIN gate.
     * - TRANSIENT: the active config failed to load for a temporary reason; the panel offers
     *   a retry.
     * - UNREADABLE: the active config cannot be read — the panel shows only the recovery
     *   instructions.
     */
    enum class Access { OPEN, LOCKED, TRANSIENT, UNREADABLE }

    companion object {
        /** Setup closes back to the display after 5 minutes without input. */
        const val INACTIVITY_CLOSE_MS = 5 * 60_000L

        // Pending-intake extras carried on the activity intent; they are turned into an
        // IMPORT-tab RawCandidate.
        const val EXTRA_INTAKE_NAME = "intakeName"
        const val EXTRA_INTAKE_BYTES = "intakeBytes"
        const val EXTRA_INTAKE_OVERSIZE = "intakeOversize"
        const val EXTRA_INTAKE_ERROR = "intakeError"
    }

    lateinit var app: App
        private set
    private val main = Handler(Looper.getMainLooper())

    lateinit var content: LinearLayout
        private set
    private lateinit var sessionLabel: TextView
    private lateinit var tabs: Map<Tab, Button>
    private var current = Tab.STATUS
    private var lastInputElapsed = 0L
    private var closing = false
    private var pinDialog: PinDialog? = null
    private var lastRenderedAccess: Access? = null

    // The five panels, created on first use.
    private val statusPanel by lazy { StatusPanel(this) }
    private val configurationsPanel by lazy { ConfigurationsPanel(this) }
    private val importPanel by lazy { ImportPanel(this) }
    private val displayPanel by lazy { DisplayPanel(this) }
    private val diagnosticsPanel by lazy { DiagnosticsPanel(this) }

    // The system pickers used by the Import flow; results are handed to the Import panel.
    lateinit var openDocumentLauncher: ActivityResultLauncher<Intent>
        private set
    lateinit var openTreeLauncher: ActivityResultLauncher<Intent>
        private set
    // Read-permission request for the legacy file import path.
    lateinit var legacyReadPermissionLauncher: ActivityResultLauncher<String>
        private set

    /**
     * Runs once a second while resumed: re-renders when the access model changed since the
     * last render (otherwise just refreshes the session label), and closes to the display
     * after [INACTIVITY_CLOSE_MS] without input. Input inside a showing PIN dialog counts as
     * activity.
     */
    private val sessionTick = object : Runnable {
        override fun run() {
            // A changed access model rebuilds the whole panel; otherwise only the label is
            // refreshed, so the countdown still ticks down every second.
            if (access() != lastRenderedAccess) render() else renderSessionLabel()
            if (pinDialog?.isShowing == true) {
                pinDialog?.lastInputElapsed?.let {
                    // maxOf keeps whichever input is newer, the activity's own or the dialog's, so
                    // an older dialog timestamp never moves the clock back.
                    lastInputElapsed = maxOf(lastInputElapsed, it)
                }
            }
            // Elapsed realtime is monotonic, so a change to the wall clock neither triggers nor
            // postpones the inactivity close.
            if (SystemClock.elapsedRealtime() - lastInputElapsed >= INACTIVITY_CLOSE_MS) {
                closeToDisplay()
            } else {
                // Only one tick chain should exist. onPause removes it and onResume posts it
                // again, so pausing and resuming never stacks a second chain.
                main.postDelayed(this, 1_000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as App
        setContentView(R.layout.activity_setup)
        content = findViewById(R.id.setup_content)
        sessionLabel = findViewById(R.id.setup_session)
        tabs = mapOf(
            Tab.STATUS to findViewById<Button>(R.id.tab_status),
            Tab.CONFIGURATIONS to findViewById<Button>(R.id.tab_configurations),
            Tab.IMPORT to findViewById<Button>(R.id.tab_import),
            Tab.DISPLAY to findViewById<Button>(R.id.tab_display),
            Tab.DIAGNOSTICS to findViewById<Button>(R.id.tab_diagnostics),
        )
        for ((tab, button) in tabs) button.setOnClickListener { show(tab) }
        findViewById<Button>(R.id.tab_back).setOnClickListener { closeToDisplay() }

        openDocumentLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            val uri = result.data?.data
            // A cancelled picker returns no URI, which is reported rather than passed to the
            // Import panel.
            if (uri != null) importPanel.onDocumentPicked(uri)
            else toast(getString(R.string.import_no_valid))
        }
        openTreeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            val uri = result.data?.data
            if (uri != null) importPanel.onTreePicked(uri)
            else toast(getString(R.string.import_no_valid))
        }
        legacyReadPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (!granted) {
                toast(getString(R.string.import_permission_denied))
            }
            // Import is re-rendered after the permission answer, granted or not, so it reflects
            // the current permission state.
            if (current == Tab.IMPORT) render()
        }
        lastInputElapsed = SystemClock.elapsedRealtime()

        // A pending intake opens straight to Import; otherwise a provisioned, open setup
        // starts on Status and everything else on Import.
        val intakeCandidate = intakeFromIntent(intent)
        when {
            intakeCandidate != null -> {
                show(Tab.IMPORT)
                importPanel.onCandidates(
                    listOf(intakeCandidate),
                    getString(
                        R.string.import_intake_received,
                        intakeCandidate.fileName,
                        intakeCandidate.bytes?.size ?: 0,
                    ),
                )
            }
            // A device that is not provisioned also reports OPEN, so the provisioned check sends
            // it to Import rather than Status.
            access() == Access.OPEN && isProvisioned() -> show(Tab.STATUS)
            else -> show(Tab.IMPORT)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lastInputElapsed = SystemClock.elapsedRealtime()
        val intakeCandidate = intakeFromIntent(intent) ?: return
        show(Tab.IMPORT)
        importPanel.onCandidates(
            listOf(intakeCandidate),
            getString(
                R.string.import_intake_received,
                intakeCandidate.fileName,
                intakeCandidate.bytes?.size ?: 0,
            ),
        )
    }

    override fun onResume() {
        super.onResume()
        // Time spent away from the screen does not count toward the inactivity close.
        lastInputElapsed = SystemClock.elapsedRealtime()
        main.post(sessionTick)
        render()
    }

    override fun onPause() {
        main.removeCallbacks(sessionTick)
        super.onPause()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        lastInputElapsed = SystemClock.elapsedRealtime()
        // Each input also extends a live setup session; with no live session there is nothing to
        // extend.
        if (app.setupSession.isActive) app.setupSession.touch()
    }

    private fun intakeFromIntent(intent: Intent?): ImportFlow.RawCandidate? {
        val name = intent?.getStringExtra(EXTRA_INTAKE_NAME) ?: return null
        val bytes = intent.getByteArrayExtra(EXTRA_INTAKE_BYTES)
        // A missing extra reads as -1, and takeIf turns any negative value into null, so only a
        // size of zero or more is passed on.
        val oversize = intent.getLongExtra(EXTRA_INTAKE_OVERSIZE, -1L).takeIf { it >= 0 }
        val error = intent.getStringExtra(EXTRA_INTAKE_ERROR)
        // Consume the intake so the same intent is not handled twice.
        intent.removeExtra(EXTRA_INTAKE_NAME)
        return ImportFlow.RawCandidate(name, bytes, oversize, error)
    }

    fun show(tab: Tab) {
        current = tab
        for ((t, button) in tabs) button.isSelected = t == tab
        render()
    }

    fun render() {
        // Each render starts from an empty container, so panels always build their views from
        // scratch.
        content.removeAllViews()
        // Record which access we rendered for, so the session tick can detect a change and
        // re-render.
        val a = access()
        lastRenderedAccess = a
        when {
            // Import is reachable whatever the access.
            current == Tab.IMPORT -> importPanel.render(content)
            a == Access.OPEN -> when (current) {
                Tab.STATUS -> statusPanel.render(content)
                Tab.CONFIGURATIONS -> configurationsPanel.render(content)
                Tab.DISPLAY -> displayPanel.render(content)
                Tab.DIAGNOSTICS -> diagnosticsPanel.render(content)
                // This branch exists only to make the when exhaustive; the IMPORT case is taken by
                // the first condition.
                Tab.IMPORT -> Unit // handled above — unreachable
            }
            a == Access.UNREADABLE -> renderUnreadable(content)
            a == Access.TRANSIENT -> renderTransient(content)
            else -> renderLocked(content)
        }
        renderSessionLabel()
    }

    private fun renderTransient(content: LinearLayout) {
        content.addView(TvUi.heading(this, getString(R.string.setup_transient_title)))
        content.addView(TvUi.body(this, getString(R.string.setup_transient_body, transientReason())))
        content.addView(TvUi.button(this, getString(R.string.setup_retry)) { render() })
    }

    /** The reason the active config failed to load, or "?" when none is known. */
    private fun transientReason(): String {
        return (app.configStore.loadActive() as? ConfigStore.LoadResult.Broken)?.reason ?: "?"
    }

    private fun renderLocked(content: LinearLayout) {
        content.addView(TvUi.heading(this, getString(R.string.setup_locked_title)))
        content.addView(TvUi.body(this, getString(R.string.setup_locked_body)))
        content.addView(
            TvUi.button(this, getString(R.string.setup_enter_pin)) {
                requireSetupSession { render() }
            },
        )
    }

    private fun renderUnreadable(content: LinearLayout) {
        content.addView(TvUi.heading(this, getString(R.string.setup_unreadable_title)))
        // This reloads the active config on each render to read the failure reason.
        val reason = (app.configStore.loadActive() as? ConfigStore.LoadResult.Broken)?.reason ?: "?"
        content.addView(TvUi.body(this, getString(R.string.configs_broken, reason)))
        content.addView(TvUi.body(this, getString(R.string.setup_recovery_unreadable)))
    }

    private fun renderSessionLabel() {
        sessionLabel.text = when (access()) {
            Access.OPEN -> if (isProvisioned()) {
                // Remaining time is shown in whole seconds, truncated; for example, 90500 ms shows
                // as 90.
                getString(R.string.setup_session_active, (app.setupSession.remainingMs() / 1000).toInt())
            } else {
                getString(R.string.setup_unprovisioned)
            }
            Access.LOCKED -> getString(R.string.setup_session_inactive)
            Access.TRANSIENT -> getString(R.string.setup_transient_title)
            Access.UNREADABLE -> getString(R.string.setup_unreadable_title)
        }
    }

    fun isProvisioned(): Boolean = app.configStore.activeConfigId() != null

    fun access(): Access {
        // Not provisioned yet: setup stays open, no config is read.
        if (!isProvisioned()) return Access.OPEN
        if (app.setupSession.isActive) return Access.OPEN
        return when (val r = app.configStore.loadActive()) {
            is ConfigStore.LoadResult.Ok -> Access.LOCKED
            is ConfigStore.LoadResult.Broken ->
                if (r.transient) Access.TRANSIENT else Access.UNREADABLE
            // A null load result, meaning no result at all, is treated the same as a permanent
            // read failure.
            null -> Access.UNREADABLE
        }
    }

    /**
     * Run [action] once the setup session is live. Without a provisioned config, or with a
     * live session, it runs immediately; otherwise the PIN dialog gates it and starts the
     * session. When the active config cannot be loaded, an error dialog is shown instead.
     */
    fun requireSetupSession(action: () -> Unit) {
        if (!isProvisioned()) { action(); return }
        if (app.setupSession.isActive) { app.setupSession.touch(); action(); return }
        val result = app.configStore.loadActive()
        // Only an Ok result carrying a config can reach the PIN dialog; anything else gets an
        // error dialog.
        val loaded = (result as? ConfigStore.LoadResult.Ok)?.loaded?.config
        if (loaded == null) {
            val broken = result as? ConfigStore.LoadResult.Broken
            val reason = broken?.reason ?: "?"
            val builder = AlertDialog.Builder(this, R.style.Theme_MntDisplay_Dialog)
            // A temporary failure gets the retry wording, not the recovery instructions.
            if (broken?.transient == true) {
                builder.setTitle(R.string.setup_transient_title)
                    .setMessage(getString(R.string.setup_transient_body, reason))
            } else {
                builder.setTitle(R.string.setup_unreadable_title)
                    .setMessage(
                        getString(R.string.configs_broken, reason)
                            + "\n\n" + getString(R.string.setup_recovery_unreadable),
                    )
            }
            builder.setPositiveButton(R.string.confirm_ok, null).show()
            return
        }
        // While a PIN dialog is already showing, a second request returns here and its action is
        // dropped, not queued.
        if (pinDialog?.isShowing == true) return
        val dialog = PinDialog(this, loaded, app.pinExecutor) {
            // The session starts before action runs, so access() already returns OPEN when the
            // action renders.
            app.setupSession.start()
            lastInputElapsed = SystemClock.elapsedRealtime()
            renderSessionLabel()
            action()
        }
        // A dialog closed by its own timeout does not count as activity.
        dialog.setOnDismissListener {
            pinDialog = null
            // A dialog dismissed by its own timeout leaves the input time unchanged, so the
            // inactivity close can still fire.
            if (!dialog.timedOut) lastInputElapsed = SystemClock.elapsedRealtime()
        }
        pinDialog = dialog
        dialog.show()
    }

    fun confirm(message: CharSequence, onYes: () -> Unit) {
        AlertDialog.Builder(this, R.style.Theme_MntDisplay_Dialog)
            .setMessage(message)
            .setPositiveButton(R.string.confirm_yes) { _, _ -> onYes() }
            .setNegativeButton(R.string.confirm_no, null)
            .show()
    }

    fun toast(message: CharSequence) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /** Ends the setup session and returns to the display. */
    fun closeToDisplay() {
        // Both the Back button and the session tick can call this; the flag makes the session end
        // and the navigation run once.
        if (closing) return
        closing = true
        main.removeCallbacks(sessionTick)
        // The PIN dialog is dismissed before finish(), so no dialog window outlives the activity.
        pinDialog?.dismiss()
        app.setupSession.end()
        startActivity(
            Intent(this, DisplayActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }
}
