/*
 * Bundles an installation id, optional customer name, product and product version.
 */
package com.selbelia.mntdisplay.contract

data class Issuer(
    val installationId: String,
    val customerName: String?,
    val product: String,
    val productVersion: String,
)
