package com.selbelia.mntdisplay.core

import com.selbelia.mntdisplay.contract.OriginPolicy

/**
 * Pure gate that classifies whether a TLS error URL belongs to the configured origin.
 */
object TlsErrorPolicy {
    /**
     * Returns `true` when [errorUrl] has the same origin as [baseOrigin]. A null or malformed error
     * URL yields `false`; when [baseOrigin] has no parseable origin it is compared as given.
     */
    fun isMainFrameError(errorUrl: String?, baseOrigin: String): Boolean {
        val url = errorUrl ?: return false
        val errorOrigin = OriginPolicy.originOf(url) ?: return false
        // If the configured origin cannot be parsed, the raw string is used, so it matches only a
        // parsed error origin that is exactly identical.
        val configuredOrigin = OriginPolicy.originOf(baseOrigin) ?: baseOrigin
        return errorOrigin == configuredOrigin
    }
}
