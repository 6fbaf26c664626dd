package com.selbelia.mntdisplay.core

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Strict RFC 3339 UTC timestamp formatting/parsing.
 *
 * Every formatter uses [Locale.US], the `UTC` zone and a fixed ASCII digit pattern, so the device
 * locale cannot change the output. `isLenient=false` makes [parse] strict, and the
 * parse-then-re-format round-trip rejects values that do not format back identically.
 */
object Rfc3339 {
    // Fixed, locale-independent ASCII digit patterns; a new formatter is built per call.
    private const val PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    private const val PATTERN_FRACTION = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private const val FILE_PATTERN = "yyyyMMdd'T'HHmmss'Z'"

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe.
     */
    private fun formatter(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }

    /** Formats [epochMs] as `yyyy-MM-dd'T'HH:mm:ss'Z'` (UTC, whole seconds, ASCII digits). */
    fun format(epochMs: Long): String = formatter(PATTERN).format(Date(epochMs))

    /** Formats the current instant. */
    fun nowUtc(): String = format(System.currentTimeMillis())

    /**
     * Formats [epochMs] as a filename-safe UTC stamp `yyyyMMdd'T'HHmmss'Z'`, without the `:`
     * separators of [format].
     */
    fun fileStamp(epochMs: Long): String = formatter(FILE_PATTERN).format(Date(epochMs))

    /**
     * Parses only the two strict UTC `Z` forms this module formats — whole seconds ([PATTERN]) and
     * milliseconds ([PATTERN_FRACTION]) — to epoch-ms, or returns null.
     */
    fun parse(text: String?): Long? {
        if (text == null) return null
        // Surrounding whitespace is ignored, and the round-trip compares against the trimmed text.
        val t = text.trim()
        // Whole seconds is tried first; a millisecond value fails that pattern at the '.' and
        // falls through to the next one.
        for (pattern in arrayOf(PATTERN, PATTERN_FRACTION)) {
            try {
                val date = formatter(pattern).parse(t)
                // DateFormat.parse ignores trailing text, so re-formatting and comparing is what
                // rejects any extra or non-canonical characters.
                if (date != null && formatter(pattern).format(date) == t) return date.time
            } catch (e: ParseException) {
                // Try the next pattern.
            }
        }

        return null
    }
}
