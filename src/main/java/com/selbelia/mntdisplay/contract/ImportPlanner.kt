package com.selbelia.mntdisplay.contract

/**
 * Builds an [ImportPlan] from already validated candidates.
 *
 * Steps:
 *  1. split candidates into valid and invalid;
 *  2. pick the single highest `revision` per `configId` WITHIN the batch;
 *  3. classify each winner against `installed` (latest per configId present)
 *     as INSTALL / REPLACE / NOOP / STALE / (REVISION_CONFLICT invalid);
 *  4. mode selection.
 */
object ImportPlanner {

    private class Valid(val fileName: String, val config: DisplayConfig)

    /**
     * Case-insensitive name order, with configId breaking ties, keeps picker entries and actions
     * in a stable order regardless of file order.
     */
    private val ORDER: Comparator<Valid> =
        compareBy({ it.config.name.lowercase() }, { it.config.configId })

    /** Single entry point: validated candidates + the installed configs
     *  (may be empty) -> plan. */
    fun plan(
        candidates: List<ImportCandidate>,
        installed: List<DisplayConfig>,
        activeConfigId: String?,
    ): ImportPlan {
        val invalid = mutableListOf<InvalidCandidate>()
        val valid = mutableListOf<Valid>()
        for (candidate in candidates) {
            val config = candidate.result.config
            // A result that is ok but has a null config still counts as invalid; error codes are
            // deduplicated, keeping first-occurrence order.
            if (candidate.result.ok && config != null) {
                valid += Valid(candidate.fileName, config)
            } else {
                invalid += InvalidCandidate(
                    fileName = candidate.fileName,
                    codes = candidate.result.errors.map { it.code }.distinct(),
                )
            }
        }

        // Highest revision per configId within the batch.
        val grouped = LinkedHashMap<String, MutableList<Valid>>()
        for (entry in valid) {
            grouped.getOrPut(entry.config.configId) { mutableListOf() }.add(entry)
        }
        val batchWinners = mutableListOf<Valid>()
        for (group in grouped.values) {
            // Each group holds at least one entry, so maxOf cannot throw. Example: revisions 3, 5,
            // 5 with equal payloads keep the first file at revision 5.
            val maxRevision = group.maxOf { it.config.revision }
            val atMax = group.filter { it.config.revision == maxRevision }
            val canonical = atMax[0].config.canonicalJson
            if (atMax.any { it.config.canonicalJson != canonical }) {
                // Payload-divergent imports at equal revision are ambiguous:
                // mark all of them as conflicts instead of picking one.
                for (conflict in atMax) {
                    invalid += InvalidCandidate(
                        fileName = conflict.fileName,
                        codes = listOf(ImportPlanner.REVISION_CONFLICT),
                    )
                }
                // This configId yields no winner, and its lower-revision files are neither planned
                // nor listed as invalid.
                continue
            }
            batchWinners += atMax[0]
        }
        // Sorted once here so both the no-active and active branches emit actions in ORDER.
        batchWinners.sortWith(ORDER)

        // Without an active display, installed is never consulted, so no INSTALL, REPLACE or STALE
        // classification happens.
        if (activeConfigId == null) {
            // No active display: AUTO_ACTIVATE only for exactly one
            // winning config, otherwise let the user pick.
            return when (batchWinners.size) {
                // Also reached when every valid file ended in a batch conflict.
                0 -> ImportPlan(ImportMode.NONE_VALID, false, emptyList(), invalid, emptyList())
                1 -> {
                    val pick = batchWinners[0]
                    ImportPlan(
                        mode = ImportMode.AUTO_ACTIVATE,
                        pinRequired = false,
                        valid = listOf(pick.config),
                        invalid = invalid,
                        actions = listOf(
                            ImportAction(
                                type = ImportAction.ACTIVATE,
                                configId = pick.config.configId,
                                fileName = pick.fileName,
                                fromRevision = null,
                                toRevision = pick.config.revision,
                            ),
                        ),
                    )
                }
                else -> ImportPlan(
                    mode = ImportMode.PICKER,
                    pinRequired = false,
                    valid = batchWinners.map { it.config },
                    invalid = invalid,
                    actions = batchWinners.map { winner ->
                        ImportAction(
                            type = ImportAction.PICK,
                            configId = winner.config.configId,
                            fileName = winner.fileName,
                            fromRevision = null,
                            toRevision = winner.config.revision,
                        )
                    },
                )
            }
        }

        // Reduce the installed set to the latest revision per configId.
        val installedById = HashMap<String, DisplayConfig>()
        // Several installed revisions may share a configId: with installed revisions 2 and 4,
        // imports are compared against 4. On equal revisions the first one seen stays.
        for (config in installed) {
            val existing = installedById[config.configId]
            if (existing == null || config.revision > existing.revision) {
                installedById[config.configId] = config
            }
        }
        val actions = mutableListOf<ImportAction>()
        val validConfigs = mutableListOf<DisplayConfig>()
        for (entry in batchWinners) {
            val importing = entry.config
            val current = installedById[importing.configId]
            val action = if (current == null) {
                ImportAction(ImportAction.INSTALL, importing.configId, entry.fileName, null, importing.revision)
            } else when {
                current.revision < importing.revision -> ImportAction(
                    ImportAction.REPLACE, importing.configId, entry.fileName,
                    current.revision, importing.revision,
                )
                current.revision > importing.revision -> ImportAction(
                    ImportAction.STALE_REVISION, importing.configId, entry.fileName,
                    current.revision, importing.revision,
                )
                // Equal revision: identical canonical payload is a no-change;
                // divergence is invalid with no action.
                current.canonicalJson == importing.canonicalJson -> ImportAction(
                    ImportAction.NOOP_ALREADY_INSTALLED, importing.configId, entry.fileName,
                    current.revision, importing.revision,
                )
                else -> {
                    // Unlike the batch case, only the importing file is reported; the installed
                    // config is left as is.
                    invalid += InvalidCandidate(entry.fileName, listOf(ImportPlanner.REVISION_CONFLICT))
                    null
                }
            }
            if (action != null) {
                validConfigs += importing
                actions += action
            }
        }

        // STALE_REVISION counts as a change here, so a batch of only stale files still requires a
        // PIN. Empty actions (no valid winner) give NONE_VALID.
        val pinRequired = actions.any { it.type != ImportAction.NOOP_ALREADY_INSTALLED }
        return ImportPlan(
            mode = if (pinRequired) ImportMode.PIN_REQUIRED
            else if (actions.isEmpty()) ImportMode.NONE_VALID else ImportMode.NOTHING_TO_DO,
            pinRequired = pinRequired,
            valid = validConfigs,
            invalid = invalid,
            actions = actions,
        )
    }

    /** Same configId + equal revision + different payload. */
    const val REVISION_CONFLICT = "REVISION_CONFLICT"
}
