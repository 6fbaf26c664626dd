/*
 * Holds one planned import step: its kind, the config and file concerned, and the revisions before
 * and after.
 */
package com.selbelia.mntdisplay.contract

/**
 * Planned import step. Types: ACTIVATE / INSTALL / REPLACE /
 * NOOP_ALREADY_INSTALLED / STALE_REVISION / PICK.
 */
data class ImportAction(
    val type: String,
    val configId: String?,
    val fileName: String?,
    val fromRevision: Int?,
    val toRevision: Int?,
) {
    /**
     * ImportPlanner leaves fromRevision null for ACTIVATE, PICK and INSTALL.
     */
    companion object {
        const val ACTIVATE = "ACTIVATE"
        const val INSTALL = "INSTALL"
        const val REPLACE = "REPLACE"
        const val NOOP_ALREADY_INSTALLED = "NOOP_ALREADY_INSTALLED"
        const val STALE_REVISION = "STALE_REVISION"
        const val PICK = "PICK"
    }
}
