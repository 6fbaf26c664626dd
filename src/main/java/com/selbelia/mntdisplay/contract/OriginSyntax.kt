package com.selbelia.mntdisplay.contract

object OriginSyntax {
    fun parse(text: String): OriginParts? {
        val schemeEnd = text.indexOf("://")
        if (schemeEnd < 0) return null
        val scheme = text.substring(0, schemeEnd)
        if (scheme != "http" && scheme != "https") return null

        val afterScheme = text.substring(schemeEnd + 3)
        if (afterScheme.isEmpty()) return null
        if (!Ascii.isPrintableNoSpace(afterScheme)) return null
        if (afterScheme.any { it == '/' || it == '?' || it == '#' || it == '@' || it == '\\' }) {
            return null
        }

        val host: String
        val bracketed: Boolean
        val portText: String
        if (afterScheme[0] == '[') {
            val closeIndex = afterScheme.indexOf(']')
            if (closeIndex < 0) return null
            val address = afterScheme.substring(1, closeIndex)
            val bytes = HostClassifier.parseIpv6(address) ?: return null
            // Stored without brackets; the bracketed flag restores them when rendering.
            host = HostClassifier.canonicalIpv6Text(bytes)
            bracketed = true
            portText = afterScheme.substring(closeIndex + 1)
        } else {
            val colonIndex = afterScheme.indexOf(':')
            // Host text is not lowercased here.
            host = if (colonIndex < 0) afterScheme else afterScheme.substring(0, colonIndex)
            portText = if (colonIndex < 0) "" else afterScheme.substring(colonIndex)
            bracketed = false
            if (HostClassifier.classify(host) == HostClass.INVALID) return null
        }

        val port = if (portText.isEmpty()) {
            null
        } else if (portText[0] == ':') {
            parsePort(portText.substring(1)) ?: return null
        } else {
            return null
        }
        return OriginParts(
            scheme = scheme,
            host = host,
            bracketed = bracketed,
            port = port
        )
    }

    fun parsePort(text: String): Int? {
        // Lengths over five and non-digits are refused before toInt, so it cannot overflow; e.g.
        // 080 fails on the leading zero and 65536 on the range.
        if (text.isEmpty() || text.length > 5 || text.any { it !in '0'..'9' }) return null
        if (text[0] == '0') return null
        val value = text.toInt()
        return value.takeIf { it in 1..65535 }
    }
}
