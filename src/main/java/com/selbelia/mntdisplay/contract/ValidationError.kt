package com.selbelia.mntdisplay.contract

/** A single validation failure. */
data class ValidationError(
    val code: String,
    val field: String?,
    val message: String
)
