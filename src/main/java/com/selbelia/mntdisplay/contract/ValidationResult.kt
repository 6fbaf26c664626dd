package com.selbelia.mntdisplay.contract

/**
 * The outcome of validation: a success flag, the collected [errors] and the
 * derived [config], if any.
 */
data class ValidationResult(
    val ok: Boolean,
    val errors: List<ValidationError>,
    val config: DisplayConfig?
)
