package com.selbelia.mntdisplay.display

import android.content.Context
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.core.PreflightCode
import com.selbelia.mntdisplay.net.DisplayClient

object PreflightText {
    /**
     * The when expression has no else, so a new PreflightCode fails to compile until it is mapped
     * here.
     */
    fun describe(context: Context, code: PreflightCode): String = context.getString(
        when (code) {
            PreflightCode.OK -> R.string.preflight_OK
            PreflightCode.MALFORMED_CONFIG -> R.string.preflight_MALFORMED_CONFIG
            PreflightCode.NO_NETWORK -> R.string.preflight_NO_NETWORK
            PreflightCode.DNS_FAILURE -> R.string.preflight_DNS_FAILURE
            PreflightCode.LOCAL_HOST_RESOLVED_PUBLIC -> R.string.preflight_LOCAL_HOST_RESOLVED_PUBLIC
            PreflightCode.UNREACHABLE -> R.string.preflight_UNREACHABLE
            PreflightCode.TLS_FAILURE -> R.string.preflight_TLS_FAILURE
            PreflightCode.DISPLAY_API_UNSUPPORTED -> R.string.preflight_DISPLAY_API_UNSUPPORTED
            PreflightCode.AUTH_FAILURE -> R.string.preflight_AUTH_FAILURE
            PreflightCode.SERVER_ERROR -> R.string.preflight_SERVER_ERROR
        }
    )

    /**
     * A specific auth hint for the result, otherwise its HTTP/server detail
     * (null when there is nothing to show).
     */
    fun hint(context: Context, result: DisplayClient.Result?): String? {
        if (result == null) return null
        // Known server error codes take priority over the anonymous and generic hints.
        val specific = when (result.serverError) {
            "DISPLAY_KEY_INVALID" -> R.string.auth_hint_invalid
            "DISPLAY_KEY_REVOKED" -> R.string.auth_hint_revoked
            "DISPLAY_KEY_EXPIRED" -> R.string.auth_hint_expired
            "SCREEN_MISMATCH" -> R.string.auth_hint_screen_mismatch
            else -> null
        }
        if (specific != null) return context.getString(specific)
        // Anonymous auth failures get their own hint.
        if (result.anonymous && result.code == PreflightCode.AUTH_FAILURE) {
            return context.getString(R.string.auth_hint_anonymous)
        }
        // For example, status 503, a server error and a detail give "HTTP 503 - <serverError> -
        // <detail>". All three null gives null.
        val parts = mutableListOf<String>()
        result.httpStatus?.let { parts.add("HTTP $it") }
        result.serverError?.let { parts.add(it) }
        result.detail?.let { parts.add(it) }
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" - ")
    }
}
