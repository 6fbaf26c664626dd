/*
 * Decides whether a URL may load in a main frame or as a subresource, given a base origin. The
 * scheme is read first: data and blob pass only for subresources, and other non-web schemes are
 * blocked. Web URLs and the base are then normalized by parseUrlOrigin, which lowercases hosts,
 * canonicalizes IPv6 literals and drops default ports, and the results are compared. Main frames
 * need an exact match; subresources may also match a listed allowed origin or, if enabled, the
 * YouTube patterns.
 */
package com.selbelia.mntdisplay.contract

object OriginPolicy {
    fun decide(
        url: String,
        baseOrigin: String,
        allowedResourceOrigins: List<String>,
        allowYouTube: Boolean,
        isMainFrame: Boolean
    ): OriginDecision {
        val mismatchDecision = if (isMainFrame) {
            OriginDecision.BLOCK_MAIN_FRAME_ORIGIN
        } else {
            OriginDecision.BLOCK_SUBRESOURCE_ORIGIN
        }

        // The scheme is read from trimmed text, but parseUrlOrigin rejects untrimmed input, so
        // padded web URLs end in the mismatch decision.
        val scheme = schemeForClassification(url) ?: return mismatchDecision
        if (scheme != "http" && scheme != "https") {
            return if (!isMainFrame && (scheme == "data" || scheme == "blob")) {
                OriginDecision.ALLOW
            } else {
                OriginDecision.BLOCK_SCHEME
            }
        }

        val base = parseUrlOrigin(baseOrigin) ?: return mismatchDecision
        val parsed = parseUrlOrigin(url) ?: return mismatchDecision
        val exact = parsed == base

        // For http URLs, an https base always blocks; an http base allows exact or listed
        // subresource matches and blocks the rest with the downgrade code.
        if (parsed.scheme == "http") {
            if (base.scheme == "https") return OriginDecision.BLOCK_HTTP_DOWNGRADE
            if (exact) return OriginDecision.ALLOW
            if (!isMainFrame && isAllowedResourceOrigin(parsed, allowedResourceOrigins)) {
                return OriginDecision.ALLOW
            }
            return OriginDecision.BLOCK_HTTP_DOWNGRADE
        }

        if (isMainFrame) {
            return if (exact) OriginDecision.ALLOW else OriginDecision.BLOCK_MAIN_FRAME_ORIGIN
        }
        if (exact) return OriginDecision.ALLOW
        if (isAllowedResourceOrigin(parsed, allowedResourceOrigins)) return OriginDecision.ALLOW
        // Reached only for https URLs, since http ones returned above.
        if (allowYouTube && matchesYouTubeSet(parsed)) return OriginDecision.ALLOW
        return OriginDecision.BLOCK_SUBRESOURCE_ORIGIN
    }

    fun originOf(url: String): String? = parseUrlOrigin(url)?.toOriginString()

    private fun isAllowedResourceOrigin(origin: UrlOrigin, allowedResourceOrigins: List<String>): Boolean {
        // Entries are reparsed on each call; unparseable entries never match.
        return allowedResourceOrigins.any { allowed ->
            parseUrlOrigin(allowed)?.let { it == origin } == true
        }
    }

    private fun schemeForClassification(url: String): String? {
        return schemeOf(Trim.ascii(url))
    }

    /**
     * Returns the lowercased text before the first colon if it starts with a letter and holds only
     * letters, digits, plus, minus or dot; otherwise null, e.g. when there is no colon.
     */
    private fun schemeOf(url: String): String? {
        if (url.isEmpty()) return null
        if (!url[0].isSchemeStart()) return null
        for (i in 1 until url.length) {
            val c = url[i]
            when {
                c == ':' -> return Ascii.lowercase(url.substring(0, i))
                c.isSchemeStart() || c.isSchemeRest() -> Unit
                else -> return null
            }
        }
        return null
    }

    private fun Char.isSchemeStart(): Boolean = this in 'a'..'z' || this in 'A'..'Z'

    private fun Char.isSchemeRest(): Boolean =
        isSchemeStart() || this in '0'..'9' || this == '+' || this == '-' || this == '.'

    private fun Char.isEdgeWhitespace(): Boolean = Trim.isAsciiTrimChar(this)

    private fun parseUrlOrigin(url: String): UrlOrigin? {
        if (url.isEmpty()) return null
        // Edge whitespace is rejected rather than trimmed.
        if (url[0].isEdgeWhitespace() || url[url.length - 1].isEdgeWhitespace()) return null
        val scheme = schemeOf(url) ?: return null
        if (scheme != "http" && scheme != "https") return null

        val afterScheme = url.substring(scheme.length + 1)
        if (!afterScheme.startsWith("//")) return null
        val afterSlashes = afterScheme.substring(2)

        val authorityEnd = afterSlashes.indexOfAny(charArrayOf('/', '?', '#'))
        val authority = if (authorityEnd < 0) afterSlashes else afterSlashes.substring(0, authorityEnd)
        if (authority.isEmpty()) return null
        if (!Ascii.isPrintableNoSpace(authority)) return null
        if (authority.indexOf('@') >= 0 || authority.indexOf('\\') >= 0) return null

        val host: String
        val portText: String?
        if (authority[0] == '[') {
            val closeIndex = authority.indexOf(']')
            if (closeIndex < 0) return null
            val address = authority.substring(1, closeIndex)
            val bytes = HostClassifier.parseIpv6(address) ?: return null
            host = "[${HostClassifier.canonicalIpv6Text(bytes)}]"
            val afterClose = authority.substring(closeIndex + 1)
            if (afterClose.isEmpty()) {
                portText = null
            } else if (afterClose[0] == ':') {
                portText = afterClose.substring(1)
            } else {
                return null
            }
        } else {
            // Unbracketed hosts split at the first colon; any further colon lands in the port text
            // and parsePort rejects it.
            val colonIndex = authority.indexOf(':')
            val hostPart = if (colonIndex < 0) authority else authority.substring(0, colonIndex)
            host = Ascii.lowercase(hostPart)
            if (HostClassifier.classify(host) == HostClass.INVALID) return null
            portText = if (colonIndex >= 0) authority.substring(colonIndex + 1) else null
        }

        // An explicit default port is dropped so it compares equal to the bare origin.
        val defaultPort = if (scheme == "https") 443 else 80
        val port = if (portText == null) null else OriginSyntax.parsePort(portText) ?: return null
        val nonDefaultPort = if (port == defaultPort) null else port
        return UrlOrigin(scheme = scheme, host = host, port = nonDefaultPort)
    }

    private fun matchesYouTubeSet(origin: UrlOrigin): Boolean {
        return ContractConstants.YOUTUBE_ORIGIN_PATTERNS.any { pattern ->
            val schemeEnd = pattern.indexOf("://")
            if (schemeEnd < 0) return@any false
            val scheme = pattern.substring(0, schemeEnd)
            val host = pattern.substring(schemeEnd + 3)
            // Wildcards need the same scheme, no non-default port, a non-IPv6 host and the
            // dot-prefixed suffix; e.g. *.x.com matches a.x.com but not x.com.
            if (host.startsWith("*.")) {
                val suffix = host.substring(1)
                origin.scheme == scheme &&
                    origin.port == null &&
                    !origin.host.startsWith("[") &&
                    origin.host.endsWith(suffix)
            } else {
                parseUrlOrigin(pattern)?.let { it == origin } == true
            }
        }
    }

    private data class UrlOrigin(
        val scheme: String,
        val host: String,
        val port: Int?
    ) {
        fun toOriginString(): String {
            return if (port == null) "$scheme://$host" else "$scheme://$host:$port"
        }
    }
}
