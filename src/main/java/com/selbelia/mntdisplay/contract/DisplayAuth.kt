package com.selbelia.mntdisplay.contract

/**
 * Optional display credential block. The `key` is a secret and is redacted by toString().
 */
data class DisplayAuth(val type: String, val keyId: String, val key: String, val expiresAt: String?) {
    /**
     * Replaces the generated toString so the key stays out of text; equality still compares it.
     */
    override fun toString(): String =
        "DisplayAuth(type=$type, keyId=$keyId, key=<redacted>, expiresAt=$expiresAt)"
}
