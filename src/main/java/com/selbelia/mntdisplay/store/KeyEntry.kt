package com.selbelia.mntdisplay.store

/**
 * One key, identified by a free-text [keyId] plus an optional integer [revision].
 */
data class KeyEntry(val keyId: String, val revision: Int?, val key: String) {
    /**
     * Keeps key material out of logs. Data-class equality and hashing still compare the key.
     */
    override fun toString(): String = "KeyEntry(keyId=$keyId, revision=$revision, key=<redacted>)"
}
