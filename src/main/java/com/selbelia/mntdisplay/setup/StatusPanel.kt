/*
 * Builds the setup screen's status section by appending views to a caller-supplied LinearLayout:
 * the active config's details, the last preflight result and session warnings, a preflight button,
 * an exit-to-TV action, and build and APK identity rows. render reads its state fresh from App on
 * each call and keeps none of it apart from the preflight flag. Slow work, APK hashing and
 * preflight, runs on app.executor and posts back through a main-looper Handler. A preflight run
 * asks the host to re-render before and after, so the button reflects preflightRunning.
 */
package com.selbelia.mntdisplay.setup

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.selbelia.mntdisplay.App
import com.selbelia.mntdisplay.BuildConfig
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.core.Rfc3339
import com.selbelia.mntdisplay.diag.ApkIdentity
import com.selbelia.mntdisplay.store.ConfigStore
import com.selbelia.mntdisplay.ui.TvUi

/** Status and diagnostics section. */
class StatusPanel(private val host: SetupActivity) {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Read and written only on the main thread; while true the button shows the running label and
     * is disabled, so a second run cannot start until the first posts back.
     */
    private var preflightRunning = false

    fun render(content: LinearLayout) {
        val app = host.app
        val ctx = host

        content.addView(TvUi.heading(ctx, host.getString(R.string.status_active_config)))
        // A null result means no active config, Broken shows only its reason, and only an Ok
        // result produces the detail rows below.
        when (val r = app.configStore.loadActive()) {
            null -> content.addView(TvUi.body(ctx, host.getString(R.string.status_none)))
            is ConfigStore.LoadResult.Broken ->
                content.addView(TvUi.body(ctx, host.getString(R.string.configs_broken, r.reason)))
            is ConfigStore.LoadResult.Ok -> {
                val cfg = r.loaded.config
                content.addView(
                    TvUi.keyValue(ctx, host.getString(R.string.status_active_config), cfg.name)
                )
                // Falls back to installationId when customerName is null.
                content.addView(
                    TvUi.keyValue(
                        ctx,
                        host.getString(R.string.status_customer),
                        cfg.issuer.customerName ?: cfg.issuer.installationId,
                    ),
                )
                content.addView(
                    TvUi.keyValue(
                        ctx,
                        host.getString(R.string.status_screen),
                        "${cfg.screen.name} (${cfg.screen.slug})",
                    ),
                )
                content.addView(
                    TvUi.keyValue(ctx, host.getString(R.string.status_base_url), cfg.derived.baseUrl),
                )
                content.addView(
                    TvUi.keyValue(ctx, host.getString(R.string.status_revision), cfg.revision.toString()),
                )
                val auth = cfg.displayAuth
                content.addView(
                    TvUi.keyValue(
                        ctx,
                        host.getString(R.string.status_auth_mode),
                        if (auth == null) host.getString(R.string.auth_mode_anonymous)
                        else host.getString(R.string.auth_mode_key, auth.keyId),
                    ),
                )
                // The value passed is null when App holds no session expiry; otherwise the epoch
                // millis are formatted as RFC 3339.
                content.addView(
                    TvUi.keyValue(
                        ctx,
                        host.getString(R.string.status_session_expiry),
                        app.sessionExpiresAtEpochMs?.let { Rfc3339.format(it) },
                    ),
                )
            }
        }

        content.addView(TvUi.heading(ctx, host.getString(R.string.status_preflight)))
        // With summary "OK" and timestamp t this shows "OK  [t]"; before any run it shows the
        // value_na text with no bracket.
        content.addView(
            TvUi.body(
                ctx,
                (app.lastPreflightSummary ?: host.getString(R.string.value_na)) +
                    (app.lastPreflightUtc?.let { "  [$it]" } ?: ""),
            ),
        )

        content.addView(TvUi.heading(ctx, host.getString(R.string.status_warnings)))
        val warnings = app.lastSessionWarnings
        if (warnings.isEmpty()) {
            content.addView(TvUi.body(ctx, host.getString(R.string.status_warnings_none)))
        } else {
            // Only CONFIG_REVISION_SUPERSEDED gets an explanatory suffix; any other warning code
            // is shown as is.
            warnings.forEach { w ->
                val line = if (w == "CONFIG_REVISION_SUPERSEDED") {
                    "$w - ${host.getString(R.string.status_revision_superseded)}"
                } else {
                    w
                }
                content.addView(TvUi.body(ctx, line))
            }
        }

        // The active config is loaded again here; the click handler captures this result, so
        // preflight runs against the config as loaded at render time.
        val loaded = (app.configStore.loadActive() as? ConfigStore.LoadResult.Ok)?.loaded
        content.addView(
            TvUi.button(
                ctx,
                host.getString(
                    if (preflightRunning) R.string.status_preflight_running else R.string.status_run_preflight,
                ),
                enabled = loaded != null && !preflightRunning,
            ) { loaded?.let { runPreflight(app, it) } },
        )

        content.addView(TvUi.heading(ctx, host.getString(R.string.status_exit_to_tv)))
        content.addView(TvUi.muted(ctx, host.getString(R.string.status_exit_to_tv_note)))
        content.addView(
            TvUi.button(ctx, host.getString(R.string.status_exit_to_tv)) {
                // Exiting needs an active setup session and then a confirmation before kiosk exit
                // is called.
                host.requireSetupSession {
                    host.confirm(host.getString(R.string.status_exit_to_tv_confirm)) {
                        app.kiosk.exitToTv()
                    }
                }
            },
        )

        content.addView(TvUi.heading(ctx, host.getString(R.string.status_app_version)))
        content.addView(
            TvUi.keyValue(
                ctx,
                host.getString(R.string.status_app_version),
                "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            ),
        )
        content.addView(
            TvUi.keyValue(ctx, host.getString(R.string.status_build_type), App.BUILD_TYPE_LABEL),
        )
        // Hashes are computed off the UI thread and filled in once ready.
        val apkRow = TvUi.keyValue(ctx, host.getString(R.string.status_apk_sha256), null)
        val signerRow = TvUi.keyValue(ctx, host.getString(R.string.status_signer_sha256), null)
        content.addView(apkRow)
        content.addView(signerRow)
        // Both rows start with no value; getChildAt(1) expects the value TextView as the row's
        // second child, and the as? cast leaves the row unchanged if it is not.
        app.executor.execute {
            val id = ApkIdentity.compute(ctx)
            // View changes must happen on the main thread, so the hashes are posted back rather
            // than set from the executor.
            main.post {
                (apkRow.getChildAt(1) as? TextView)?.text = id.apkSha256
                (signerRow.getChildAt(1) as? TextView)?.text = id.signerSha256
            }
        }
    }

    /** Runs preflight in the background and re-renders when it completes. */
    private fun runPreflight(app: App, loaded: ConfigStore.Loaded) {
        preflightRunning = true
        // The flag is set and the screen re-rendered first, so the disabled running button is
        // visible while preflight is in progress.
        host.render()
        app.executor.execute {
            val report = app.displayClient.preflight(loaded.config, loaded.key)
            // Results are stored on App rather than in this panel, so the next render reads them
            // from there.
            app.lastPreflightSummary = report.summary()
            app.lastPreflightUtc = Rfc3339.nowUtc()
            main.post {
                preflightRunning = false
                // The flag is cleared even if the activity is finishing; only the re-render is
                // skipped.
                if (!host.isFinishing) host.render()
            }
        }
    }
}
