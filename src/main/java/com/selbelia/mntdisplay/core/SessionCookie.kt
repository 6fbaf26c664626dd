package com.selbelia.mntdisplay.core

/**
 * A `mnt_display_session` cookie value and its `Max-Age` in seconds, if known.
 *
 * [toString] prints only the value's length, so the token never ends up in a log.
 */
data class SessionCookie(val value: String, val maxAgeSeconds: Long?) {

    /**
     * Formats as a cookie string for the WebView: `mnt_display_session=<v>; Path=/mnt; HttpOnly;
     * SameSite=Lax`, plus `Max-Age` when positive and `Secure` only for an `https://` origin.
     */
    fun toWebViewCookieString(baseOrigin: String): String = buildString {
        append(NAME).append('=').append(value)
        append("; Path=/mnt; HttpOnly; SameSite=Lax")
        // A Max-Age of zero or below is left out, so the cookie gets no expiry attribute.
        if (maxAgeSeconds != null && maxAgeSeconds > 0) append("; Max-Age=").append(maxAgeSeconds)
        if (isHttps(baseOrigin)) append("; Secure")
    }

    override fun toString(): String = "SessionCookie(value=<redacted ${value.length} chars>, maxAgeSeconds=$maxAgeSeconds)"

    companion object {
        const val NAME: String = "mnt_display_session"

        /** `true` when [baseOrigin] is an `https://` origin (gate for the `Secure` attribute). */
        fun isHttps(baseOrigin: String): Boolean = baseOrigin.startsWith("https://", ignoreCase = true)

        /** The URL under which the session cookie is set for [baseOrigin]. */
        fun cookieUrl(baseOrigin: String): String = "$baseOrigin/mnt/"

        /**
         * Extracts a [mnt_display_session][NAME] cookie from `Set-Cookie` header values, or null.
         *
         * `Max-Age` is matched case-insensitively; the last one wins, and an unparseable value
         * yields a null TTL.
         */
        fun fromSetCookieHeaders(headers: List<String>): SessionCookie? {
            for (header in headers) {
                // parts[0] always exists, because split returns at least one element even for an
                // empty header.
                val parts = header.split(";")
                val pair = parts[0].trim()
                val eq = pair.indexOf('=')

                // This skips pairs with no '=' or with an empty name.
                if (eq <= 0) continue

                val name = pair.substring(0, eq)
                // The value is everything after the first '=', so a value that contains '=' stays
                // whole.
                val value = pair.substring(eq + 1).trim()

                // The first header with a non-empty value for this cookie is returned, and later
                // headers are not read.
                if (name.trim() == NAME && value.isNotEmpty()) {
                    var maxAgeSeconds: Long? = null
                    for (attribute in parts.drop(1)) {
                        val a = attribute.trim()
                        if (a.startsWith("max-age=", ignoreCase = true)) {
                            // 8 is the length of "max-age=".
                            maxAgeSeconds = a.substring(8).trim().toLongOrNull()
                        }
                    }

                    return SessionCookie(value = value, maxAgeSeconds = maxAgeSeconds)
                }
            }

            return null
        }
    }
}
