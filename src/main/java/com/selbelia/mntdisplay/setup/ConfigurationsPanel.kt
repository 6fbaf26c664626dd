/*
 * Builds the setup screen's list of installed configurations inside the given LinearLayout, with
 * Activate and Remove buttons per entry and a clear-all control at the end. Every change to the
 * store first passes host.requireSetupSession and then guarded, which raises the kiosk's
 * applyingConfiguration flag for the call and turns exceptions into a toast. After each action
 * host.render() rebuilds the screen from the store, so nothing here keeps state between renders.
 * Activating and clearing also end the setup session; removing does not.
 */
package com.selbelia.mntdisplay.setup

import android.widget.LinearLayout
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.store.ConfigStore
import com.selbelia.mntdisplay.ui.TvUi

class ConfigurationsPanel(private val host: SetupActivity) {

    fun render(content: LinearLayout) {
        val store = host.app.configStore
        // Read once before the loop and compared with each result's configId to decide both the
        // marker and whether Activate is offered.
        val activeId = store.activeConfigId()
        val ctx = host

        content.addView(TvUi.heading(ctx, host.getString(R.string.configs_installed)))
        val results = store.listInstalled()
        // An empty list still shows the heading above and the clear-all section below.
        if (results.isEmpty()) {
            content.addView(TvUi.body(ctx, host.getString(R.string.configs_empty)))
        }
        for (result in results) {
            val active = result.configId == activeId
            // Only the active entry gets a space plus the marker after its name; every other entry
            // gets nothing appended.
            val activeMark = if (active) " " + host.getString(R.string.configs_active_marker) else ""
            // Ok entries show four lines: name, issuer (customerName, else installationId) with
            // screen name and revision, base origin, and id; Broken entries show only the id and
            // the reason.
            val header = when (result) {
                is ConfigStore.LoadResult.Ok -> {
                    val c = result.loaded.config
                    "${c.name}$activeMark\n${c.issuer.customerName ?: c.issuer.installationId} - ${c.screen.name} - rev ${c.revision}\n${c.derived.baseOrigin}\n${c.configId}"
                }
                is ConfigStore.LoadResult.Broken ->
                    "${result.configId}$activeMark\n" + host.getString(R.string.configs_broken, result.reason)
            }
            content.addView(TvUi.body(ctx, header))
            val buttons = TvUi.row(ctx)
            // Only loadable entries that are not already active get Activate; broken or active
            // entries get Remove alone.
            if (result is ConfigStore.LoadResult.Ok && !active) {
                buttons.addView(TvUi.button(ctx, host.getString(R.string.configs_activate)) {
                    // Activate and remove both require an open setup session.
                    host.requireSetupSession {
                        guarded {
                            store.activate(result.configId)
                            // Ends the session only after activate returns; if activate throws,
                            // the session stays open and the success toast is skipped.
                            host.app.setupSession.end()
                            host.toast(host.getString(R.string.configs_activated, result.loaded.config.name))
                        }
                        // Runs outside guarded, so the screen is rebuilt whether the action
                        // succeeded or failed.
                        host.render()
                    }
                })
            }
            buttons.addView(TvUi.button(ctx, host.getString(R.string.configs_remove)) {
                host.requireSetupSession {
                    // Remove asks once, keeps the session open, and works for broken entries too.
                    host.confirm("${host.getString(R.string.configs_remove)}: ${result.configId}?") {
                        guarded {
                            store.remove(result.configId)
                            host.toast(host.getString(R.string.configs_removed, result.configId))
                        }
                        host.render()
                    }
                }
            })
            content.addView(buttons)
        }

        // Clear-all: session-gated, with a two-step confirmation.
        content.addView(TvUi.heading(ctx, host.getString(R.string.configs_clear_all)))
        content.addView(TvUi.muted(ctx, host.getString(R.string.configs_clear_all_note)))
        content.addView(TvUi.button(ctx, host.getString(R.string.configs_clear_all)) {
            host.requireSetupSession {
                host.confirm(host.getString(R.string.configs_clear_confirm_1)) {
                    // The store is cleared only after both dialogs are accepted; declining either
                    // one does nothing.
                    host.confirm(host.getString(R.string.configs_clear_confirm_2)) {
                        guarded {
                            store.clearAll()
                            host.app.setupSession.end()
                            host.toast(host.getString(R.string.configs_cleared))
                        }
                        host.render()
                    }
                }
            }
        })
    }

    /**
     * The flag goes true before the block and back to false in finally, even on failure; only
     * Exception is caught, and its message, or its class's simple name when the message is null,
     * is toasted.
     */
    private fun guarded(block: () -> Unit) {
        host.app.kiosk.applyingConfiguration = true
        try {
            block()
        } catch (e: Exception) {
            host.toast(host.getString(R.string.store_operation_failed, e.message ?: e.javaClass.simpleName))
        } finally {
            host.app.kiosk.applyingConfiguration = false
        }
    }
}
