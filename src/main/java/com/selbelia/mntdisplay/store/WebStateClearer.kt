package com.selbelia.mntdisplay.store

/**
 * Wipes stored web state; [clearAll]'s `reason` says why.
 */
interface WebStateClearer {
    /**
     * The reason only explains the wipe; it does not narrow what gets cleared.
     */
    fun clearAll(reason: String)
}
