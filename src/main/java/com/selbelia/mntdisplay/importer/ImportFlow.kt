package com.selbelia.mntdisplay.importer

import com.selbelia.mntdisplay.contract.DisplayConfig
import com.selbelia.mntdisplay.contract.DisplayConfigValidator
import com.selbelia.mntdisplay.contract.ImportAction
import com.selbelia.mntdisplay.contract.ImportCandidate
import com.selbelia.mntdisplay.contract.ImportMode
import com.selbelia.mntdisplay.contract.ImportPlan
import com.selbelia.mntdisplay.contract.ImportPlanner
import com.selbelia.mntdisplay.contract.ValidationError
import com.selbelia.mntdisplay.contract.ValidationResult
import com.selbelia.mntdisplay.store.ConfigStore

/**
 * Turns raw import intake into an [ImportPlan] and applies that plan to the
 * [ConfigStore]. It takes bytes that have already been read and bounded; it
 * never opens a stream itself.
 *
 * Two entry points apply a plan:
 *  - [applyUnprovisioned] for a device that is not yet provisioned: it
 *    installs and activates a single config, or asks for a choice;
 *  - [applyProvisioned] for a provisioned device: it installs the plan's
 *    actions, but only once every stale-revision rollback is confirmed.
 */
class ImportFlow(private val store: ConfigStore) {

    /**
     * One raw input to [plan]: the file's bytes, or an early intake outcome —
     * `oversizeBytes` when the file was refused for its size, or `readError`
     * for any other intake failure. A candidate with neither bytes nor a read
     * error is treated as too large.
     */
    class RawCandidate(
        val fileName: String,
        val bytes: ByteArray?,
        val oversizeBytes: Long? = null,
        val readError: String? = null,
    )

    /**
     * Validates [raw] intake and classifies it against current storage into
     * one [ImportPlan]. No platform access.
     */
    fun plan(
        raw: List<RawCandidate>,
    ): ImportPlan {
        // Failures become invalid candidates with their error code, never
        // dropped. A read error wins, then missing bytes (too large), and only
        // then are the bytes parsed by the validator.
        val validated = raw.map { rc ->
            val result: ValidationResult = when {
                // A read error takes precedence even when bytes are also present, so a failed
                // intake is never parsed.
                rc.readError != null -> ValidationResult(
                    ok = false,
                    errors = listOf(
                        ValidationError(
                            code = READ_FAILED,
                            displayLabel = null,
                            message = "Could not read the file: ${rc.readError}",
                        ),
                    ),
                    config = null,
                )
                // With no read error, missing bytes always means too large. For example,
                // oversizeBytes = 70000 gives "The file is 70000 bytes; the maximum is 65536
                // bytes.", and a null size falls back to "more than 65536".
                rc.bytes == null -> ValidationResult(
                    ok = false,
                    errors = listOf(
                        ValidationError(
                            code = "FILE_TOO_LARGE",
                            displayLabel = null,
                            message =
                                "The file is ${rc.oversizeBytes ?: "more than 65536"} bytes; the maximum is " +
                                    "65536 bytes.",
                        ),
                    ),
                    config = null,
                )
                else -> DisplayConfigValidator.validateBytes(rc.bytes)
            }
            // map yields one candidate per raw input in the same order, so every file, valid or
            // not, reaches the planner under its own name.
            ImportCandidate(rc.fileName, result)
        }

        // Installed configs and the active id are read once here, so the plan reflects storage as
        // of this call.
        return ImportPlanner.plan(
            candidates = validated,
            installed = store.installedConfigs(),
            activeConfigId = store.activeConfigId(),
        )
    }

    /**
     * Whether [plan] takes the single-file auto-activate shortcut — only on an
     * unprovisioned device.
     */
    fun autoActivates(
        plan: ImportPlan,
        provisioned: Boolean,
    ): Boolean =
        !provisioned && plan.mode == ImportMode.AUTO_ACTIVATE

    /** The outcome of applying an import plan. */
    sealed class Applied {
        /** A single config was installed and activated. */
        data class Activated(val configId: String, val name: String) : Applied()

        /** Imports landed. [installed], [replaced] and [rolledBack] count the
         *  `INSTALL`, `REPLACE` and `STALE_REVISION` actions applied. */
        data class Installed(val installed: Int, val replaced: Int, val rolledBack: Int) : Applied()

        /**
         * Several valid configs and no matching choice. The caller presents
         * [configs] and calls [applyUnprovisioned] again with the chosen
         * `configId`.
         */
        data class NeedsChoice(val configs: List<DisplayConfig>) : Applied()

        /** No valid config at all; nothing was stored. */
        object NoneValid : Applied()

        /** Every valid config already matches stored state. */
        object NothingToDo : Applied()

        /**
         * The import carries stale revisions that must be confirmed before
         * anything installs. The caller presents these [actions] and calls
         * [applyProvisioned] again with the confirmed `configId`s; the store
         * has not been changed.
         */
        data class NeedsRollbackConfirmation(val actions: List<ImportAction>) : Applied()
    }

    /**
     * Applies [plan] on a device that is not yet provisioned: `AUTO_ACTIVATE`
     * installs and activates the single valid config; `PICKER` activates the
     * config matching [chosenConfigId], or returns [Applied.NeedsChoice]
     * without touching the store when there is no match.
     */
    fun applyUnprovisioned(
        plan: ImportPlan,
        chosenConfigId: String?,
    ): Applied = when (plan.mode) {
        // Requires a non-empty valid list; first() throws NoSuchElementException on an empty one.
        ImportMode.AUTO_ACTIVATE -> activate(plan.valid.first())
        ImportMode.PICKER -> {
            // A null or unmatched chosenConfigId finds nothing, and the store stays untouched
            // until the caller returns with a listed id.
            val pick = plan.valid.firstOrNull { it.configId == chosenConfigId }
            if (pick != null) activate(pick) else Applied.NeedsChoice(plan.valid)
        }
        ImportMode.NONE_VALID -> Applied.NoneValid
        ImportMode.NOTHING_TO_DO -> Applied.NothingToDo
        // Throws IllegalStateException instead of returning, since this entry point has no outcome
        // for that mode.
        ImportMode.PIN_REQUIRED ->
            error("plan was made for a provisioned device")
    }

    /**
     * Applies [plan] on a provisioned device.
     *
     * While any `STALE_REVISION` action's `configId` is missing from
     * [confirmedRollbacks], nothing is installed and those actions come back
     * as [Applied.NeedsRollbackConfirmation]. Otherwise every action with a
     * valid config is installed in plan order; nothing is activated.
     */
    fun applyProvisioned(
        plan: ImportPlan,
        confirmedRollbacks: Set<String>,
    ): Applied {
        // These two modes return before the rollback gate, so they never ask for confirmation.
        when (plan.mode) {
            ImportMode.NONE_VALID -> return Applied.NoneValid
            ImportMode.NOTHING_TO_DO -> return Applied.NothingToDo
            else -> { /* any other mode: proceed */ }
        }
        // Gate first: if any stale revision is unconfirmed, touch nothing.
        val pendingRollbacks = plan.actions.filter {
            // With an empty confirmedRollbacks, every stale revision is pending, so the first call
            // for such a plan always stops here.
            it.type == "STALE_REVISION" && it.configId !in confirmedRollbacks
        }
        // The pending actions keep plan order, and no store call has happened yet.
        if (pendingRollbacks.isNotEmpty()) return Applied.NeedsRollbackConfirmation(pendingRollbacks)
        // If two valid configs share a configId, associateBy keeps the last one.
        val byId = plan.valid.associateBy { it.configId }
        var installed = 0
        var replaced = 0
        var rolledBack = 0
        for (action in plan.actions) {
            // An action whose configId has no valid config is skipped and counted nowhere.
            val config = byId[action.configId] ?: continue
            // All three types call the same store.install and differ only in which counter they
            // bump. Any other type installs nothing.
            when (action.type) {
                "INSTALL" -> {
                    store.install(config); installed++
                }
                "REPLACE" -> {
                    store.install(config); replaced++
                }
                "STALE_REVISION" -> {
                    store.install(config); rolledBack++
                }
            }
        }
        // All three counts may be zero when no action matched a valid config.
        return Applied.Installed(installed, replaced, rolledBack)
    }

    companion object {
        /** Error code for an intake file that could not be read at all. */
        const val READ_FAILED = "READ_FAILED"
    }

    /**
     * The config is installed before activation so that the id being activated is already in the
     * store.
     */
    private fun activate(config: DisplayConfig): Applied {
        store.install(config)
        store.activate(config.configId)
        return Applied.Activated(config.configId, config.name)
    }
}
