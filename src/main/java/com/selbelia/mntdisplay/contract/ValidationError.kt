package com.selbelia.mntdisplay.contract

/** A single validation failure. */
data class ValidationError(
    val code: String,
    val displayLabel: String?,
    val message: String
)
