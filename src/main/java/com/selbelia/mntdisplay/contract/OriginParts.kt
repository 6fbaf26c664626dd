/*
 * Holds a parsed origin and renders it as text, wrapping bracketed hosts in square brackets and
 * dropping a port equal to the scheme's default.
 */
package com.selbelia.mntdisplay.contract

data class OriginParts(
    val scheme: String,
    val host: String,
    val bracketed: Boolean,
    val port: Int?
) {
    val hostClass: HostClass get() = HostClassifier.classify(host)

    /**
     * Every scheme other than https is treated as port 80.
     */
    val defaultPort: Int get() = if (scheme == "https") 443 else 80

    fun toOriginString(): String {
        val hostText = if (bracketed) "[$host]" else host
        val nonDefaultPort = port?.takeIf { it != defaultPort }
        return if (nonDefaultPort == null) {
            "$scheme://$hostText"
        } else {
            "$scheme://$hostText:$nonDefaultPort"
        }
    }
}
