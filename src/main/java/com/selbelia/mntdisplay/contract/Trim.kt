package com.selbelia.mntdisplay.contract

/** ASCII-only trimming: other Unicode whitespace, e.g. U+00A0, is kept. */
object Trim {
    /** Removes leading and trailing ASCII whitespace ([isAsciiTrimChar]). */
    fun ascii(s: String): String = s.trim { isAsciiTrimChar(it) }

    /** True for ASCII whitespace: TAB, LF, FF, CR and SPACE. */
    fun isAsciiTrimChar(c: Char): Boolean =
        c == ' ' || c == '\t' || c == '\n' || c == '\u000c' || c == '\r'
}
