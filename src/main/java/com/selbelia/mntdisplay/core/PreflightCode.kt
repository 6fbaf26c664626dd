package com.selbelia.mntdisplay.core

/** Structured pre-flight outcome. */
enum class PreflightCode {
    /** Stored configuration fails re-validation. */
    MALFORMED_CONFIG,

    /** No usable network. */
    NO_NETWORK,

    /** DNS resolution failed. */
    DNS_FAILURE,

    /** A local hostname resolved to a public address. */
    LOCAL_HOST_RESOLVED_PUBLIC,

    /** A hostname resolved but the device could not reach it. */
    UNREACHABLE,

    /** TLS handshake failed. */
    TLS_FAILURE,

    /** The server does not support the display API. */
    DISPLAY_API_UNSUPPORTED,

    /** Authentication was rejected. */
    AUTH_FAILURE,

    /** The server reported an error. */
    SERVER_ERROR,

    /** Server reachable and display API supported. */
    OK;

    /** `true` for outcomes a retry should re-probe; everything except [MALFORMED_CONFIG] and [OK]. */
    val isRetryable: Boolean
        get() = this != MALFORMED_CONFIG && this != OK
}
