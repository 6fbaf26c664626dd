package com.selbelia.mntdisplay.contract

/**
 * The setup PIN verifier: PBKDF2 parameters and the expected [hash] of the [length]-digit PIN.
 * A plain class, since array members would make data-class equality compare references.
 */
class PinVerifierData(
    val algorithm: String,
    val iterations: Int,
    val salt: ByteArray,
    val hash: ByteArray,
    val length: Int,
)
