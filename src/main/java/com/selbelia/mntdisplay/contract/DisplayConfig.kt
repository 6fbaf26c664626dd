package com.selbelia.mntdisplay.contract

/**
 * A config that passed every check of [DisplayConfigValidator], with its [derived] URLs and the
 * [canonicalJson] of the whole document. A plain class, not a data class: a generated toString
 * would print [canonicalJson], which carries the display key that [DisplayAuth] keeps out of text.
 */
class DisplayConfig(
    val schemaVersion: Int,
    val configId: String,
    val revision: Int,
    val name: String,
    val screen: ScreenRef,
    val issuer: Issuer,
    val connection: Connection,
    val policy: Policy,
    val setupPin: PinVerifierData,
    val displayAuth: DisplayAuth?,
    val requiredCapabilities: List<String>,
    val generatedAt: String,
    val derived: DerivedUrls,
    val canonicalJson: String,
)
