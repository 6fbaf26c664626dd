package com.selbelia.mntdisplay.contract

/**
 * Validated batch plan.
 */
data class ImportPlan(
    val mode: ImportMode,
    val pinRequired: Boolean,
    val valid: List<DisplayConfig>,
    val invalid: List<InvalidCandidate>,
    val actions: List<ImportAction>,
)
