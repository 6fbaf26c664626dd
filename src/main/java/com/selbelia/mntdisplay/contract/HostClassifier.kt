package com.selbelia.mntdisplay.contract

/** Host syntax and locality: IPv4 / IPv6 literals, ASCII hostnames and their [HostClass]. */
object HostClassifier {
    private const val MAX_HOSTNAME_LENGTH = 253
    private const val MAX_LABEL_LENGTH = 63

    /**
     * Classifies [host]: a canonical IPv4 literal, an IPv6 literal without brackets, or an ASCII
     * hostname (dot-separated labels of letters, digits and inner hyphens). Everything else is
     * [HostClass.INVALID].
     */
    fun classify(host: String): HostClass {
        if (host.isEmpty()) return HostClass.INVALID
        parseIpv4(host)?.let { return addressClass(it) }
        if (host.indexOf(':') >= 0) {
            return parseIpv6(host)?.let { addressClass(it) } ?: HostClass.INVALID
        }
        if (host.length > MAX_HOSTNAME_LENGTH) return HostClass.INVALID
        val labels = host.split('.')
        if (!labels.all { isHostnameLabel(it) }) return HostClass.INVALID
        // A name ending in a numeric label ("1.2.3", "10.0.0.010", "0x7f.1") is a non-canonical
        // IPv4 form that URL parsers turn into an address, so it is neither a literal nor a name.
        if (looksNumeric(labels.last())) return HostClass.INVALID
        val lower = Ascii.lowercase(host)
        if (lower == "localhost" || ContractConstants.LOCAL_HOSTNAME_SUFFIXES.any { lower.endsWith(it) }) {
            return HostClass.LOCAL_HOSTNAME
        }
        return HostClass.PUBLIC_HOSTNAME
    }

    /**
     * Parses canonical dotted-decimal IPv4: four parts of 0..255 with no leading zeros, e.g.
     * "192.168.1.10" but not "192.168.01.10" or "3232235786". Returns the 4 address bytes.
     */
    fun parseIpv4(text: String): ByteArray? {
        val parts = text.split('.')
        if (parts.size != 4) return null
        val out = ByteArray(4)
        for ((i, part) in parts.withIndex()) {
            if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) return null
            if (part.length > 1 && part[0] == '0') return null
            val value = part.toInt()
            if (value > 255) return null
            out[i] = value.toByte()
        }
        return out
    }

    /**
     * Parses an IPv6 literal without brackets or zone: eight groups of 1..4 hex digits, at most
     * one "::" standing for one or more zero groups, and optionally a canonical IPv4 literal as
     * the last 32 bits. Returns the 16 address bytes.
     */
    fun parseIpv6(text: String): ByteArray? {
        val gap = text.indexOf("::")
        if (gap >= 0 && text.indexOf("::", gap + 1) >= 0) return null
        val head = if (gap >= 0) text.substring(0, gap) else text
        val tail = if (gap >= 0) text.substring(gap + 2) else ""
        // An embedded IPv4 literal may only end the address, never precede a "::".
        val headGroups = parseGroups(head, allowIpv4 = gap < 0) ?: return null
        val tailGroups = parseGroups(tail, allowIpv4 = true) ?: return null
        val total = headGroups.size + tailGroups.size
        if (if (gap < 0) total != 8 else total > 7) return null
        val out = ByteArray(16)
        headGroups.forEachIndexed { i, group -> putGroup(out, i, group) }
        tailGroups.forEachIndexed { i, group -> putGroup(out, 8 - tailGroups.size + i, group) }
        return out
    }

    /**
     * RFC 5952 text of a 16-byte address: lowercase hex without leading zeros, and the longest
     * run of two or more zero groups (the first one on a tie) written as "::".
     */
    fun canonicalIpv6Text(bytes: ByteArray): String {
        val groups = IntArray(8) { ((bytes[2 * it].toInt() and 0xff) shl 8) or (bytes[2 * it + 1].toInt() and 0xff) }
        var bestStart = -1
        var bestLength = 1
        var i = 0
        while (i < 8) {
            if (groups[i] != 0) {
                i++
                continue
            }
            var end = i
            while (end < 8 && groups[end] == 0) end++
            // Strictly longer only, so the first of two equal runs wins; a single zero group
            // never beats the initial length of 1.
            if (end - i > bestLength) {
                bestStart = i
                bestLength = end - i
            }
            i = end
        }
        val sb = StringBuilder()
        i = 0
        while (i < 8) {
            if (i == bestStart) {
                sb.append("::")
                i += bestLength
                continue
            }
            if (i > 0 && i != bestStart + bestLength) sb.append(':')
            sb.append(Integer.toHexString(groups[i]))
            i++
        }
        return sb.toString()
    }

    /**
     * True for a 4- or 16-byte address that is loopback, private, link-local or unique-local
     * (see [HostClass]); any other address, or another length, is not local.
     */
    fun isAddressLocal(address: ByteArray): Boolean =
        (address.size == 4 || address.size == 16) && addressClass(address).isDeterministicallyLocal

    private fun addressClass(address: ByteArray): HostClass {
        val b0 = address[0].toInt() and 0xff
        val b1 = address[1].toInt() and 0xff
        if (address.size == 4) {
            return when {
                b0 == 127 -> HostClass.LOOPBACK
                b0 == 10 || (b0 == 172 && b1 in 16..31) || (b0 == 192 && b1 == 168) -> HostClass.PRIVATE
                b0 == 169 && b1 == 254 -> HostClass.LINK_LOCAL
                else -> HostClass.PUBLIC_ADDRESS
            }
        }
        return when {
            (0 until 15).all { address[it].toInt() == 0 } && address[15].toInt() == 1 -> HostClass.LOOPBACK
            b0 == 0xfe && (b1 and 0xc0) == 0x80 -> HostClass.LINK_LOCAL
            (b0 and 0xfe) == 0xfc -> HostClass.UNIQUE_LOCAL
            else -> HostClass.PUBLIC_ADDRESS
        }
    }

    /** The ':'-separated groups of one side of a "::" (empty text gives none). */
    private fun parseGroups(text: String, allowIpv4: Boolean): List<Int>? {
        if (text.isEmpty()) return emptyList()
        val pieces = text.split(':')
        val groups = ArrayList<Int>(8)
        for ((i, piece) in pieces.withIndex()) {
            if (allowIpv4 && i == pieces.lastIndex && piece.indexOf('.') >= 0) {
                val v4 = parseIpv4(piece) ?: return null
                groups += ((v4[0].toInt() and 0xff) shl 8) or (v4[1].toInt() and 0xff)
                groups += ((v4[2].toInt() and 0xff) shl 8) or (v4[3].toInt() and 0xff)
            } else {
                if (piece.isEmpty() || piece.length > 4 || !piece.all { isHexDigit(it) }) return null
                groups += piece.toInt(16)
            }
        }
        return groups
    }

    private fun putGroup(out: ByteArray, index: Int, group: Int) {
        out[2 * index] = (group shr 8).toByte()
        out[2 * index + 1] = group.toByte()
    }

    private fun isHostnameLabel(label: String): Boolean =
        label.length in 1..MAX_LABEL_LENGTH &&
            label.first() != '-' && label.last() != '-' &&
            label.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' }

    /** All decimal digits, or a 0x hex number, as a URL parser reads an IPv4 part. */
    private fun looksNumeric(label: String): Boolean =
        label.all { it in '0'..'9' } ||
            (label.length >= 2 && label[0] == '0' && (label[1] == 'x' || label[1] == 'X') &&
                label.substring(2).all { isHexDigit(it) })

    private fun isHexDigit(c: Char): Boolean = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
}
