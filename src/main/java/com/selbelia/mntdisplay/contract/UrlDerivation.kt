package com.selbelia.mntdisplay.contract

import kotlin.text.Regex

/** Deterministic URL derivation and derivation-time preset/host rules. */
internal object UrlDerivation {

    /**
     * 1 to 63 lowercase letters, digits or hyphens, not starting or ending with a hyphen; input is
     * lowercased before matching.
     */
    private val DNS_LABEL = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")

    fun isDnsLabel(text: String): Boolean = DNS_LABEL.matches(text)

    /**
     * Derive the runtime URLs from a normalised [connection]. [cloudLinkTemplate]
     * replaces the default CloudLink template when supplied.
     */
    fun derive(connection: Connection, slug: String, cloudLinkTemplate: String?): DerivedUrls {
        val baseUrl: String = when (connection.preset) {
            Preset.CLOUDLINK -> {
                val siteId = normalise(connection.siteId)
                    ?: fail("MISSING_FIELD")
                if (!isDnsLabel(siteId)) fail("INVALID_FIELD")
                val template = cloudLinkTemplate ?: "https://{siteId}.display-host.example/mnt"
                cloudLinkBaseUrl(template, siteId) ?: fail("CLOUDLINK_UNAVAILABLE")
            }
            Preset.HOSTED -> {
                val subdomain = normalise(connection.subdomain)
                    ?: fail("MISSING_FIELD")
                if (!isDnsLabel(subdomain)) fail("INVALID_FIELD")
                "https://$subdomain.display-host.example/mnt"
            }
            Preset.LOCAL -> {
                // The scheme is not trimmed or lowercased, so only exactly "http" or "https"
                // passes.
                val scheme = connection.scheme ?: fail("MISSING_FIELD")
                if (scheme != "http" && scheme != "https") {
                    fail("INVALID_FIELD")
                }
                val host = normalise(connection.host) ?: fail("MISSING_FIELD")
                val hostClassification = HostClassifier.classify(host)
                if (hostClassification == HostClass.INVALID) fail("INVALID_HOST")
                val port = connection.port ?: fail("MISSING_FIELD")
                if (port !in 1..65535) fail("INVALID_PORT")
                // Plain http is allowed only for deterministically local hosts; this runs after
                // host and port checks, so those errors are reported first.
                if (scheme == "http" && !hostClassification.isDeterministicallyLocal) {
                    fail("EXTERNAL_HTTP_FORBIDDEN")
                }
                // IPv6 literals are written in canonical form; IPv4 and names are kept as given.
                val ipv6 = if (HostClassifier.parseIpv4(host) == null) HostClassifier.parseIpv6(host) else null
                val parts = if (ipv6 != null) {
                    OriginParts(scheme, HostClassifier.canonicalIpv6Text(ipv6), true, port)
                } else {
                    OriginParts(scheme, host, false, port)
                }
                parts.toOriginString() + "/mnt"
            }
            Preset.CUSTOM -> {
                val origin = normalise(connection.origin) ?: fail("MISSING_FIELD")
                val parts = OriginSyntax.parse(origin) ?: fail("INVALID_ORIGIN")
                if (parts.scheme == "http" &&
                    !parts.hostClass.isDeterministicallyLocal
                ) {
                    fail("EXTERNAL_HTTP_FORBIDDEN")
                }
                parts.toOriginString() + "/mnt"
            }
        }
        val displayOrigin = baseUrl.removeSuffix("/mnt")
        return DerivedUrls(
            baseUrl = baseUrl,
            baseOrigin = displayOrigin,
            displayUrl = "$baseUrl/fullscreen-display-$slug",
            sessionUrl =
                "$baseUrl/api/display/v1/session",
            isLocalHttp = displayOrigin.startsWith("http://")
        )
    }

    /**
     * Substitute `{siteId}` into [template] and validate the result. Returns
     * the child `/mnt` base URL, or null when the template is invalid or does not
     * yield a canonical HTTPS origin (the caller maps null to CLOUDLINK_UNAVAILABLE).
     */
    internal fun cloudLinkBaseUrl(template: String, siteId: String): String? {
        if (!template.contains("{siteId}")) return null
        // Trailing slashes are dropped so a template ending in "/mnt/" still matches.
        val substituted = Trim.ascii(template.replace("{siteId}", siteId)).trimEnd('/')
        if (!substituted.endsWith("/mnt")) return null
        val candidate = Ascii.lowercase(substituted.removeSuffix("/mnt"))
        val parts = OriginSyntax.parse(candidate) ?: return null
        if (parts.scheme != "https") return null
        // The origin must survive parse and toOriginString unchanged, so any template text the
        // canonical form would rewrite or drop yields null.
        if (parts.toOriginString() != candidate) return null
        return candidate + "/mnt"
    }

    /** ASCII-trim and lowercase a present string input; null stays null. */
    private fun normalise(value: String?): String? = value?.let { Ascii.lowercase(Trim.ascii(it)) }

    /**
     * The code travels as the exception message; the first failure ends derivation.
     */
    private fun fail(code: String): Nothing = throw IllegalArgumentException(code)
}
