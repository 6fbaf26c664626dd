package com.selbelia.mntdisplay.contract

/**
 * A rejected file with all its error codes.
 */
data class InvalidCandidate(
    val fileName: String,
    val codes: List<String>,
)
