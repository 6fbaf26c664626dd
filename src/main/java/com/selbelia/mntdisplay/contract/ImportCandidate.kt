package com.selbelia.mntdisplay.contract

/**
 * One import file with its already produced [ValidationResult].
 */
data class ImportCandidate(
    val fileName: String,
    val result: ValidationResult,
)
