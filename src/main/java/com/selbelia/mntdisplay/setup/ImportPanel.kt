/*
 * Builds the import tab and turns three sources into raw candidates for onCandidates: a USB scan,
 * one picked document, or a picked folder. onCandidates resets the operator's choices, computes a
 * plan, may apply it at once, and then shows the tab. render draws the plan together with buttons
 * that call apply. apply applies directly when the device is unprovisioned; otherwise it runs
 * inside the host's setup session and may loop through rollback confirmations, calling itself
 * again after each one. finish records the outcome in plan and lastMessage and either re-renders
 * or leaves for the display activity.
 */
package com.selbelia.mntdisplay.setup

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.widget.LinearLayout
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.contract.ContractConstants
import com.selbelia.mntdisplay.contract.ImportAction
import com.selbelia.mntdisplay.contract.ImportMode
import com.selbelia.mntdisplay.contract.ImportPlan
import com.selbelia.mntdisplay.diag.IntentProbe
import com.selbelia.mntdisplay.diag.Permissions
import com.selbelia.mntdisplay.diag.StorageVolumes
import com.selbelia.mntdisplay.display.DisplayActivity
import com.selbelia.mntdisplay.importer.ImportFlow
import com.selbelia.mntdisplay.importer.UsbScanner
import com.selbelia.mntdisplay.ui.TvUi

/**
 * Import tab: the import engine ([ImportFlow]) behind three external
 * doors -- USB scan, SAF document picker, SAF folder picker.
 *
 * The picker entry points are guarded by intent probes: a picker that is
 * only a stub or does not resolve is reported instead of launched.
 *
 * Candidates are bounded by size at read time (more than 65536 bytes are
 * rejected).
 */
internal class ImportPanel(private val host: SetupActivity) {
    /**
     * Created on first use, so the config store is not touched until a plan is computed.
     */
    private val flow by lazy { ImportFlow(host.app.configStore) }
    /**
     * The pending plan. Null means render draws no plan section; finish clears it on Activated,
     * Installed and NothingToDo.
     */
    private var plan: ImportPlan? = null
    /**
     * Set by a picker button just before apply and reset by onCandidates. Only the unprovisioned
     * path passes it to the flow.
     */
    private var chosenConfigId: String? = null
    /** Forced rollbacks the operator confirmed for the current plan. */
    private val confirmedRollbacks = HashSet<String>()
    /**
     * Drawn at the top of every render and kept across re-renders until something replaces it.
     */
    private var lastMessage: String? = null

    /**
     * Appends views in a fixed order: message, USB door, document picker, folder picker, then the
     * plan. All probes run again on every render, so the buttons reflect the current device state.
     */
    fun render(content: LinearLayout) {
        lastMessage?.let { content.addView(TvUi.body(host, it)) }

        // Door 1: USB scan.
        if (Permissions.canScanUsb(host)) {
            // With the permission granted, the door is a direct scan button instead of a grant
            // screen.
            content.addView(TvUi.button(host, host.getString(R.string.import_scan_usb)) { scanUsb() })
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The app-specific grant screen is preferred, the system
            // all-files list is a fallback.
            val byApp = IntentProbe.probe(
                host, "app all files", IntentProbe.manageAppAllFiles(host),
            )
            // Both probes run even when the first one resolves, so both summaries can be shown
            // below the button.
            val byList = IntentProbe.probe(
                host, "all files", IntentProbe.manageAllFiles(),
            )
            // The first intent that resolves wins, so the app-specific screen is chosen whenever
            // both resolve.
            val target = when {
                byApp.resolves -> byApp.intent
                byList.resolves -> byList.intent
                else -> null
            }
            content.addView(
                TvUi.button(
                    host,
                    host.getString(R.string.import_grant_all_files),
                    enabled = target != null,
                ) {
                    // The target was fixed when the view was rendered, not when the button is
                    // clicked.
                    target?.let { host.startActivity(it) }
                },
            )
            // The button is disabled when neither resolves; the probe
            // details say why.
            content.addView(
                TvUi.muted(
                    host,
                    "ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION: " +
                        byApp.summary() + "\n" +
                        "ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION: " +
                        byList.summary(),
                ),
            )
        } else {
            // Below API 30 the door requests READ_EXTERNAL_STORAGE through the host's launcher,
            // and the host receives the result.
            content.addView(
                TvUi.button(host, host.getString(R.string.import_grant_legacy_read)) {
                    host.legacyReadPermissionLauncher.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                },
            )
        }

        // Doors 2 and 3: SAF pickers, probe-guarded.
        val documentProbe = IntentProbe.probe(
            host,
            "open document",
            IntentProbe.openDocument(),
        )
        // isStub is checked before resolves, so a stub picker gets the stub message even if it
        // also resolves.
        content.addView(
            TvUi.button(host, host.getString(R.string.import_pick_file)) {
                if (documentProbe.isStub) {
                    host.toast(host.getString(R.string.import_picker_stub))
                } else if (!documentProbe.resolves) {
                    host.toast(host.getString(R.string.import_picker_missing, "ACTION_OPEN_DOCUMENT"))
                } else {
                    // A fresh intent is built at launch rather than reusing the one that was
                    // probed.
                    host.openDocumentLauncher.launch(IntentProbe.openDocument())
                }
            },
        )
        content.addView(TvUi.muted(host, "ACTION_OPEN_DOCUMENT: ${documentProbe.summary()}"))

        // Open the folder picker on a mounted removable volume when there
        // is one.
        val treeIntent = treeIntent()
        // The probe checks the same intent that will be launched, so a volume-specific intent is
        // what gets checked.
        val treeProbe = IntentProbe.probe(host, "open tree", treeIntent)
        content.addView(
            TvUi.button(host, host.getString(R.string.import_pick_folder)) {
                if (treeProbe.isStub) {
                    host.toast(host.getString(R.string.import_picker_stub))
                } else if (!treeProbe.resolves) {
                    host.toast(host.getString(R.string.import_picker_missing, "ACTION_OPEN_DOCUMENT_TREE"))
                } else {
                    host.openTreeLauncher.launch(treeIntent)
                }
            },
        )
        content.addView(TvUi.muted(host, "ACTION_OPEN_DOCUMENT_TREE: ${treeProbe.summary()}"))

        plan?.let { renderPlan(content, it) }
    }

    /**
     * Builds the tree-picker intent for the first mounted removable volume
     * (API 29+). Falls back to a plain tree intent when no removable
     * volume is currently mounted.
     */
    private fun treeIntent(): Intent {
        // StorageVolume.createOpenDocumentTreeIntent exists only from API 29, so older devices
        // always get the plain tree intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A volume counts only if it is removable and its state string equals "mounted"; the
            // first such volume in list order is used.
            val removable = StorageVolumes.list(host)
                .firstOrNull { it.isRemovable && it.state == "mounted" }
            if (removable != null) {
                return removable.volume.createOpenDocumentTreeIntent()
            }
        }
        return IntentProbe.openDocumentTree()
    }

    /**
     * Draws a heading, the mode, and then the valid, invalid and action lists, each showing "-"
     * when empty. Mode-specific controls come last.
     */
    private fun renderPlan(content: LinearLayout, plan: ImportPlan) {
        content.addView(TvUi.heading(host, host.getString(R.string.import_plan_title)))
        // When pinRequired is set, " (PIN required)" is appended to the mode name.
        content.addView(
            TvUi.body(
                host,
                host.getString(R.string.import_plan_mode, plan.mode.name + (if (plan.pinRequired) " (PIN required)" else "")),
            ),
        )

        content.addView(TvUi.muted(host, host.getString(R.string.import_plan_valid)))
        if (plan.valid.isEmpty()) content.addView(TvUi.body(host, "-"))
        for (config in plan.valid) {
            // The issuer's customerName is shown when present; otherwise installationId is shown.
            content.addView(
                TvUi.body(
                    host,
                    "${config.name} - ${config.issuer.customerName ?: config.issuer.installationId} - " +
                        "${config.screen.name} - rev ${config.revision}\n${config.derived.baseOrigin}",
                ),
            )
        }

        content.addView(TvUi.muted(host, host.getString(R.string.import_plan_invalid)))
        if (plan.invalid.isEmpty()) content.addView(TvUi.body(host, "-"))
        for (candidate in plan.invalid) {
            // Each rejected candidate is listed by file name with its codes joined by commas.
            content.addView(TvUi.body(host, candidate.fileName + ": " + candidate.codes.joinToString(", ")))
        }

        content.addView(TvUi.muted(host, host.getString(R.string.import_plan_actions)))
        if (plan.actions.isEmpty()) content.addView(TvUi.body(host, "-"))
        for (action in plan.actions) {
            // For example, fromRevision 3 and toRevision 5 give "TYPE: file 3 -> 5", and a null
            // fromRevision gives "TYPE: file rev 5".
            content.addView(TvUi.body(host, "${action.type}: ${action.fileName}${action.fromRevision?.let { " $it -> ${action.toRevision}" } ?: " rev ${action.toRevision}"}"))
        }

        when (plan.mode) {
            ImportMode.NONE_VALID -> content.addView(TvUi.body(host, host.getString(R.string.import_no_valid)))
            ImportMode.NOTHING_TO_DO -> content.addView(TvUi.body(host, host.getString(R.string.import_nothing)))
            // One button per valid config; a click records its configId and applies immediately.
            ImportMode.PICKER -> {
                content.addView(TvUi.heading(host, host.getString(R.string.import_choose)))
                for (config in plan.valid) {
                    content.addView(
                        TvUi.button(host, "${config.name} (${config.issuer.customerName ?: config.issuer.installationId})") {
                            chosenConfigId = config.configId
                            apply()
                        },
                    )
                }
            }
            // Offers a retry button that runs apply again on the same plan.
            ImportMode.AUTO_ACTIVATE ->
                content.addView(TvUi.button(host, host.getString(R.string.setup_retry)) { apply() })
            ImportMode.PIN_REQUIRED ->
                content.addView(TvUi.button(host, host.getString(R.string.import_apply)) { apply() })
        }
    }

    /**
     * Summary lines are: the result counts, then either the no-volumes or the no-files note, then
     * the scanner's notes. No-volumes takes precedence, so 0 volumes never also reports no files.
     */
    private fun scanUsb() {
        val scan = UsbScanner.scan(host)
        val summary = buildList {
            add(host.getString(R.string.import_scan_result, scan.volumesScanned, scan.candidates.size))
            if (scan.volumesScanned == 0) add(host.getString(R.string.import_scan_no_volumes))
            else if (scan.candidates.isEmpty()) add(host.getString(R.string.import_scan_no_files))
            addAll(scan.notes)
        }.joinToString("\n")
        onCandidates(scan.candidates, summary)
    }

    /**
     * The single document becomes a one-element candidate list, and the null message clears any
     * earlier message.
     */
    fun onDocumentPicked(uri: Uri) {
        onCandidates(listOf(readUri(uri)), null)
    }

    /**
     * SAF folder picker: scans the picked folder directly and its
     * MNT-Display subfolder one level deep, with bounded reads also for
     * providers that do not report a size.
     */
    fun onTreePicked(treeUri: Uri) {
        // Collected candidates are capped at UsbScanner.MAX_CANDIDATES across all scanned folders.
        val candidates = ArrayList<ImportFlow.RawCandidate>()
        try {
            val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
            // The picked root comes first, followed by any direct MNT-Display subfolders (name
            // matched case-insensitively). Nothing deeper is listed.
            val folders = mutableListOf(rootDocId)
            listChildren(treeUri, rootDocId)
                .filter { it.isDirectory && it.name.equals("MNT-Display", ignoreCase = true) }
                .forEach { folders += it.documentId }

            for (docId in folders) {
                for (child in listChildren(treeUri, docId)) {
                    // The break leaves only the inner loop; each later folder then stops at its
                    // first child.
                    if (candidates.size >= UsbScanner.MAX_CANDIDATES) break
                    // The suffix is compared after lowercasing, so ".MNTDISPLAY.JSON" also
                    // matches. Directories are skipped.
                    if (child.isDirectory || !child.name.lowercase().endsWith(".mntdisplay.json")) continue
                    val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, child.documentId)
                    // Known-too-big documents are rejected before opening.
                    candidates += if (child.size > ContractConstants.MAX_FILE_BYTES) {
                        // Such a candidate carries no bytes and the size the provider reported.
                        ImportFlow.RawCandidate(child.name, null, child.size)
                    } else {
                        readUri(uri, child.name)
                    }
                }
            }
            // A null message here clears any earlier message once something was found.
            val message = if (candidates.isEmpty()) host.getString(R.string.import_scan_no_files) else null
            onCandidates(candidates, message)
        } catch (e: Exception) {
            // Any failure while listing discards the candidates collected so far and leaves the
            // previous plan in place. The message shows the URI's last path segment, or "?", and
            // the exception class name.
            lastMessage = host.getString(R.string.import_read_failed, treeUri.lastPathSegment ?: "?", e.javaClass.simpleName)
            host.render()
        }
    }

    private class Child(
        val documentId: String,
        val name: String,
        val isDirectory: Boolean,
        val size: Long,
    )

    /**
     * Lists the direct children of one document in the tree. Columns are read by index, so the
     * projection order must match the getString/getLong indices below.
     */
    private fun listChildren(treeUri: Uri, parentDocId: String): List<Child> {
        val children = ArrayList<Child>()
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        /**
         * A null cursor gives an empty list; use closes the cursor even when iteration throws.
         */
        host.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows without a document id or display name are skipped.
                val documentId = cursor.getString(0) ?: continue
                val name = cursor.getString(1) ?: continue
                // A row is a directory only if its MIME type is the directory type; any other or
                // null MIME type is treated as a file.
                val isDirectory = cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
                // SIZE is nullable (unknown) for some providers; an unknown
                // size is left to the bounded read, never treated as "too big".
                val size = if (cursor.isNull(3)) -1L else cursor.getLong(3)
                children += Child(documentId, name, isDirectory, size)
            }
        }
        return children
    }

    /**
     * Reads a SAF candidate with a hard size bound; a document over the
     * bound comes back without bytes and with an over-limit size.
     */
    private fun readUri(uri: Uri, knownName: String? = null): ImportFlow.RawCandidate {
        // The name comes from knownName, then the URI's last path segment, then "(unnamed)".
        val name = knownName ?: (uri.lastPathSegment ?: "(unnamed)")
        return try {
            // A null stream returns early from readUri with a read error instead of bytes.
            val input = host.contentResolver.openInputStream(uri)
                ?: return ImportFlow.RawCandidate(name, null, readError = "openInputStream returned null")
            val bytes = input.use { stream ->
                UsbScanner.readBounded(stream, ContractConstants.MAX_FILE_BYTES)
            }
            // A null from the bounded read is recorded as over the limit. The size is set to the
            // bound plus one, not the document's real length.
            if (bytes == null) {
                ImportFlow.RawCandidate(name, null, ContractConstants.MAX_FILE_BYTES + 1L)
            } else {
                ImportFlow.RawCandidate(name, bytes)
            }
        } catch (e: Exception) {
            // Exceptions become an error candidate rather than propagating, so one unreadable
            // document does not abort a folder scan.
            ImportFlow.RawCandidate(name, null, readError = e.javaClass.simpleName)
        }
    }

    /**
     * Clears the choice and confirmed rollbacks before planning, so nothing confirmed for an
     * earlier plan carries over to the new one.
     */
    fun onCandidates(candidates: List<ImportFlow.RawCandidate>, message: String?) {
        chosenConfigId = null
        confirmedRollbacks.clear()
        val computedPlan = flow.plan(candidates)
        plan = computedPlan
        lastMessage = message

        // Whether to apply at once depends on the plan and the provisioned state together.
        if (flow.autoActivates(computedPlan, host.isProvisioned())) {
            apply()
            // If apply() finished the flow the plan is gone - don't re-render
            // over that message. Otherwise append (don't overwrite) what
            // already happened.
            if (plan == null) return
            // For example, message "A" followed by apply setting "B" gives "A" and "B" on separate
            // lines. If both are the same text, distinct keeps one; a null message leaves just
            // apply's message.
            lastMessage = listOfNotNull(message, lastMessage).distinct().joinToString(System.lineSeparator())
        }
        // The tab is shown through the host rather than calling render directly.
        host.show(SetupActivity.Tab.IMPORT)
    }

    private fun apply() {
        // Does nothing when there is no pending plan.
        val current = plan ?: return
        if (!host.isProvisioned()) {
            // Unprovisioned: no PIN is asked for.
            applyGuarded { finish(flow.applyUnprovisioned(current, chosenConfigId)) }
            return
        }
        // The provisioned path runs through the host's setup-session gate and passes the set of
        // confirmed rollbacks to the flow.
        host.requireSetupSession {
            applyGuarded {
                when (val result = flow.applyProvisioned(current, confirmedRollbacks)) {
                    is ImportFlow.Applied.NeedsRollbackConfirmation -> {
                        // Confirm the first rollback action, then apply again.
                        val action = result.actions.first()
                        // Each round asks about one action only; confirming adds its configId and
                        // runs apply again with the larger set. Missing revisions are shown as 0.
                        host.confirm(
                            host.getString(
                                R.string.import_rollback_confirm,
                                action.configId ?: "?",
                                action.fromRevision ?: 0,
                                action.toRevision ?: 0,
                            ),
                        ) {
                            action.configId?.let { confirmedRollbacks += it }
                            apply()
                        }
                    }
                    else -> finish(result)
                }
            }
        }
    }

    /**
     * The flag is true only while the block runs synchronously, so it is already false again while
     * a confirmation dialog is open.
     */
    private fun applyGuarded(block: () -> Unit) {
        // Mark the kiosk as applying a configuration for the duration of the
        // block, and always reset the flag afterwards.
        host.app.kiosk.applyingConfiguration = true
        try {
            block()
        } catch (e: Exception) {
            // Render an error instead of dying.
            lastMessage = host.getString(R.string.store_operation_failed, e.message ?: e.javaClass.simpleName)
            // The plan is kept, so the plan section and its buttons stay available for another
            // attempt.
            host.toast(lastMessage!!)
            host.render()
        } finally {
            host.app.kiosk.applyingConfiguration = false
        }
    }

    /**
     * Maps each apply result to a message and plan state; every case except Activated ends with a
     * re-render.
     */
    private fun finish(applied: ImportFlow.Applied) {
        when (applied) {
            is ImportFlow.Applied.Activated -> {
                lastMessage = host.getString(R.string.configs_activated, applied.name)
                // Clearing the plan first keeps onCandidates from overwriting the message after
                // apply returns.
                plan = null
                // End the import's setup session before leaving.
                host.app.setupSession.end()
                host.toast(lastMessage!!)
                // Open the display instead of rendering this screen again.
                host.startActivity(
                    Intent(host, DisplayActivity::class.java)
                        .putExtra("activatedName", applied.name)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                )
                // The setup activity finishes once the display is started; CLEAR_TOP with
                // SINGLE_TOP reuses an existing display instance on the stack. The return skips
                // the re-render.
                host.finish()
                return
            }
            is ImportFlow.Applied.Installed -> {
                // For example: "<done text> (installed 2, replaced 1, rolled back 0)".
                lastMessage = host.getString(R.string.import_done) +
                    " (installed ${applied.installed}, replaced ${applied.replaced}, rolled back ${applied.rolledBack})"
                plan = null
                // The session also ends here, but the host stays on the setup screen and
                // re-renders.
                host.app.setupSession.end()
            }
            is ImportFlow.Applied.NeedsChoice ->
                lastMessage = host.getString(R.string.import_choose)
            is ImportFlow.Applied.NeedsRollbackConfirmation -> {
                // Shown for completeness; the import stays pending.
                val action = applied.actions.first()
                // No dialog is raised here; only the text for the first action is stored, and the
                // plan stays pending.
                lastMessage = host.getString(
                    R.string.import_rollback_confirm,
                    action.configId ?: "?",
                    action.fromRevision ?: 0,
                    action.toRevision ?: 0,
                )
            }
            // NothingToDo clears the plan, whereas NoneValid keeps it so the invalid list stays
            // visible.
            ImportFlow.Applied.NothingToDo -> {
                lastMessage = host.getString(R.string.import_nothing)
                plan = null
            }
            ImportFlow.Applied.NoneValid ->
                lastMessage = host.getString(R.string.import_no_valid)
        }
        host.render()
    }

    private fun describe(action: ImportAction): String = "${action.type} ${action.configId}"
}
