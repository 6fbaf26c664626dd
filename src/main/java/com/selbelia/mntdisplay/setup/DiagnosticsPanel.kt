/*
 * Fills a LinearLayout with a diagnostics report: boot verdict and id, uptime, device, features,
 * WebView, display layout, permissions, intent probes, storage volumes, network, recent boot log
 * entries and key events, each under a heading. Most sections turn a key/value map from a
 * collector into rows, showing Boolean maps through TvUi.yesNo and other values as strings. Two
 * sections add actions: buttons that open resolvable settings intents, and a USB export that
 * checks storage access first. The panel holds no state of its own; every render asks the sources
 * again.
 */
package com.selbelia.mntdisplay.setup

import android.widget.LinearLayout
import com.selbelia.mntdisplay.App
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.core.BootId
import com.selbelia.mntdisplay.core.Json
import com.selbelia.mntdisplay.diag.DiagnosticsCollector
import com.selbelia.mntdisplay.diag.DisplayLayoutInfo
import com.selbelia.mntdisplay.diag.IntentProbe
import com.selbelia.mntdisplay.diag.Permissions
import com.selbelia.mntdisplay.ui.TvUi

class DiagnosticsPanel(private val host: SetupActivity) {

    fun render(content: LinearLayout) {
        val ctx = host
        val app = host.app

        content.addView(TvUi.heading(ctx, host.getString(R.string.diag_boot_verdict)))
        content.addView(TvUi.body(ctx, app.bootLog.verdict()))
        content.addView(TvUi.keyValue(ctx, host.getString(R.string.diag_boot_id),
            BootId.current() ?: host.getString(R.string.value_na)))
        content.addView(TvUi.keyValue(ctx, host.getString(R.string.diag_uptime), DiagnosticsCollector.uptimeText()))

        content.addView(TvUi.heading(ctx, host.getString(R.string.diag_device)))
        DiagnosticsCollector.device().forEach { (key, value) ->
            content.addView(TvUi.keyValue(ctx, key, value?.toString()))
        }
        content.addView(TvUi.keyValue(ctx, "buildType", App.BUILD_TYPE_LABEL))

        content.addView(TvUi.heading(ctx, host.getString(R.string.diag_features)))
        DiagnosticsCollector.features(ctx).forEach { (key, value) ->
            content.addView(TvUi.keyValue(ctx, key, TvUi.yesNo(ctx, value as? Boolean)))
        }

        content.addView(TvUi.heading(ctx, host.getString(R.string.diag_webview)))
        DiagnosticsCollector.webView(ctx).forEach { (key, value) ->
            content.addView(TvUi.keyValue(ctx, key, value?.toString()))
        }
        content.addView(TvUi.keyValue(ctx, host.getString(R.string.diag_render_crashes), app.renderProcessRestarts.toString()))
        content.addView(TvUi.keyValue(ctx, host.getString(R.string.diag_subresource_tls_errors), app.subResourceTlsErrors.toString()))

        content.addView(TvUi.heading(ctx, host.getString(R.string.diag_display_layout)))
        DisplayLayoutInfo.collect(app).forEach { (key, value) ->
            content.addView(TvUi.keyValue(ctx, key, value?.toString()))
        }

        content.addView(TvUi.heading(ctx, host.getString(R.string.diag_permissions)))
        DiagnosticsCollector.permissions(ctx).forEach { (key, value) ->
            content.addView(TvUi.keyValue(ctx, key, TvUi.yesNo(ctx, value as? Boolean)))
        }
        content.addView(TvUi.keyValue(ctx, host.getString(R.string.diag_secret_store), app.secretStore.mode))

        content.addView(TvUi.heading(ctx, host.getString(R.string.diag_intents)))
        val probes = IntentProbe.all(ctx)
        // First pass lists a summary row for every probe; the pass below adds launch buttons.
        probes.forEach { content.addView(TvUi.keyValue(ctx, it.label, it.summary())) }
        // Buttons only for probes whose intent resolves.
        probes.forEach { probe ->
            val intent = probe.intent ?: return@forEach
            if (!probe.resolves) return@forEach
            content.addView(TvUi.button(ctx, host.getString(R.string.diag_open_settings, probe.label)) {
                // startActivity can still throw when launching; the exception's class name is
                // toasted so the panel keeps running.
                try {
                    host.startActivity(intent)
                } catch (e: Exception) {
                    host.toast(e.javaClass.simpleName)
                }
            })
        }

        content.addView(TvUi.heading(ctx, host.getString(R.string.diag_storage)))
        // Runs the full collect just to read storageVolumes; a missing key or a value that is not
        // a List yields an empty list, shown as the no-removable message.
        val volumes = DiagnosticsCollector.collect(app)["storageVolumes"] as? List<*> ?: emptyList<Any>()
        if (volumes.isEmpty()) {
            content.addView(TvUi.body(ctx, host.getString(R.string.diag_no_removable)))
        }
        volumes.forEach { content.addView(TvUi.mono(ctx, it.toString())) }

        content.addView(TvUi.heading(ctx, host.getString(R.string.diag_network)))
        DiagnosticsCollector.network(ctx).forEach { (key, value) ->
            content.addView(TvUi.keyValue(ctx, key, value?.toString()))
        }

        content.addView(TvUi.heading(ctx, host.getString(R.string.diag_export_usb)))
        content.addView(TvUi.button(ctx, host.getString(R.string.diag_export_usb)) {
            // Export runs only with all-files access or legacy read permission; without either, a
            // toast asks for access instead.
            if (Permissions.isExternalStorageManager() || Permissions.hasLegacyRead(host)) {
                val result = DiagnosticsCollector.exportToUsb(app)
                host.toast(
                    result.fold(
                        onSuccess = { host.getString(R.string.diag_export_done, it.absolutePath) },
                        onFailure = { host.getString(R.string.diag_export_failed, it.message ?: it.javaClass.simpleName) },
                    )
                )
            } else {
                host.toast(host.getString(R.string.diag_export_needs_access))
            }
        })

        // The 50 in the heading and in readLast must match, or the heading misstates how many
        // entries appear.
        content.addView(TvUi.heading(ctx, host.getString(R.string.diag_boot_log, 50)))
        val entries = app.bootLog.readLast(50)
        // A single "-" row marks an empty log so the heading is not left bare.
        if (entries.isEmpty()) content.addView(TvUi.body(ctx, "-"))
        // Each entry is written out as one JSON line in a monospace row.
        entries.forEach { content.addView(TvUi.mono(ctx, Json.write(it))) }

        content.addView(TvUi.heading(ctx, host.getString(R.string.diag_key_events)))
        val keys = app.keyEventRing.snapshot()
        // Same "-" placeholder when the snapshot holds no key events.
        if (keys.isEmpty()) content.addView(TvUi.body(ctx, "-"))
        keys.forEach { content.addView(TvUi.mono(ctx, it)) }
    }
}
