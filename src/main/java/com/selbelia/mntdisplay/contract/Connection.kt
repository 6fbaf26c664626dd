package com.selbelia.mntdisplay.contract

/**
 * Connection target: a preset plus optional site, host and origin fields.
 */
data class Connection(
    val preset: Preset,
    val siteId: String? = null,
    val subdomain: String? = null,
    val scheme: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val origin: String? = null,
)
