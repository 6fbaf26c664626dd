package com.selbelia.mntdisplay.contract

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Checks an entered setup PIN against a config's [PinVerifierData]. */
object PinVerifier {
    /**
     * PBKDF2-HMAC-SHA256 of [entered] with the verifier's salt and iterations, compared with its
     * hash in constant time. A PIN of another length is false without hashing.
     */
    fun verify(entered: String, data: PinVerifierData): Boolean {
        if (entered.length != data.length) return false
        val spec = PBEKeySpec(entered.toCharArray(), data.salt, data.iterations, ContractConstants.PIN_HASH_BYTES * 8)
        val derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        // MessageDigest.isEqual does not stop at the first differing byte.
        return MessageDigest.isEqual(derived, data.hash)
    }
}
