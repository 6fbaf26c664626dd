package com.selbelia.mntdisplay.contract

/** ASCII-only string helpers. */
object Ascii {
    /** Lowercase only ASCII A-Z letters and leave every other character unchanged. */
    fun lowercase(s: String): String {
        val hasUpper = s.any { it.code in 0x41..0x5a }
        // Input with no A-Z returns unchanged, skipping the copy.
        if (!hasUpper) return s
        val out = StringBuilder(s.length)
        for (ch in s) {
            val c = ch.code
            // Adding 0x20 maps 'A' (0x41) to 'a' (0x61); non-ASCII letters are untouched
            // regardless of locale.
            out.append(if (c in 0x41..0x5a) (c + 0x20).toChar() else ch)
        }
        return out.toString()
    }

    /** True if every character is printable ASCII, excluding space: 0x21..0x7e. */
    fun isPrintableNoSpace(s: String): Boolean =
        s.all { it.code in 0x21..0x7e }
}
