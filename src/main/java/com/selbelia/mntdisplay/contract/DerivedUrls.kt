package com.selbelia.mntdisplay.contract

/**
 * URLs derived from a Connection.
 */
data class DerivedUrls(
    val baseUrl: String,
    val baseOrigin: String,
    val displayUrl: String,
    val sessionUrl: String,
    val isLocalHttp: Boolean,
)
