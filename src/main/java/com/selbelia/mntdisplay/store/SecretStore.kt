package com.selbelia.mntdisplay.store

/**
 * Holds the keys for each configuration.
 */
interface SecretStore {
    /**
     * Null means no slot is held for configId.
     */
    fun get(configId: String): KeySlot?
    fun put(configId: String, slot: KeySlot)
    fun remove(configId: String)

    /** Describes how the secrets are stored. */
    val mode: String

    /** Wipes every secret. */
    fun clear()
}
