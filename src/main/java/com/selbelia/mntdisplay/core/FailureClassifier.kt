package com.selbelia.mntdisplay.core

import com.selbelia.mntdisplay.core.PreflightCode.AUTH_FAILURE
import com.selbelia.mntdisplay.core.PreflightCode.DISPLAY_API_UNSUPPORTED
import com.selbelia.mntdisplay.core.PreflightCode.DNS_FAILURE
import com.selbelia.mntdisplay.core.PreflightCode.LOCAL_HOST_RESOLVED_PUBLIC
import com.selbelia.mntdisplay.core.PreflightCode.OK
import com.selbelia.mntdisplay.core.PreflightCode.SERVER_ERROR
import com.selbelia.mntdisplay.core.PreflightCode.TLS_FAILURE
import com.selbelia.mntdisplay.core.PreflightCode.UNREACHABLE
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Maps transport/session failures to a [PreflightCode]. Pure (no Android
 * dependency) so the taxonomy is unit-testable.
 */
object FailureClassifier {

    /**
     * Bounds each walk so a very long or cyclic cause chain cannot loop forever.
     */
    private const val MAX_CAUSE_DEPTH = 10

    /** Classify a thrown transport exception by walking the cause chain. */
    fun fromException(error: Throwable): PreflightCode {
        var current: Throwable? = error
        var depth = 0
        // Pass 1: prefer specific causes (DNS/TLS/refused) over a generic socket error,
        // e.g. SocketException: "Connection reset by peer" wrapping an SSLHandshakeException.
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            // The first recognised link wins, outermost first. UnknownHostException and the SSL
            // types are also IOExceptions, so they must be matched in this pass, before pass 2's
            // generic catch.
            when (current) {
                is LocalHostResolvedPublicException -> return LOCAL_HOST_RESOLVED_PUBLIC
                is UnknownHostException -> return DNS_FAILURE
                is SSLHandshakeException,
                is SSLPeerUnverifiedException,
                is SSLException,
                is CertificateException -> return TLS_FAILURE
                is ConnectException,
                is SocketTimeoutException,
                is NoRouteToHostException,
                is PortUnreachableException -> return UNREACHABLE
            }
            current = current.cause
            depth++
        }
        // Pass 2: only generic socket/IO errors anywhere in the chain.
        current = error
        depth = 0
        // SocketException is itself an IOException. It is listed so the intent of the generic pass
        // is explicit.
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            when (current) {
                is SocketException,
                is IOException -> return UNREACHABLE
            }
            current = current.cause
            depth++
        }
        // Reached for non-IO throwables with no recognised cause within the depth limit.
        return SERVER_ERROR
    }

    /**
     * Classify a session HTTP result. [versionEndpointOk] is the result of the
     * optional version check (null if not performed).
     */
    fun fromSessionResponse(
        status: Int,
        bodyIsJson: Boolean,
        versionEndpointOk: Boolean?
    ): PreflightCode {
        return when {
            // A 200 whose body is not JSON (for example an HTML page) counts as a server error,
            // never OK.
            status == 200 -> if (bodyIsJson) OK else SERVER_ERROR
            status == 401 || status == 403 -> AUTH_FAILURE
            // Unsupported only when the version check positively succeeded. A false result or a
            // skipped check (null) stays SERVER_ERROR.
            status == 404 -> if (versionEndpointOk == true) DISPLAY_API_UNSUPPORTED else SERVER_ERROR
            // 429 and 5xx map the same as the fallback. They are listed so each status is
            // classified explicitly.
            status == 429 -> SERVER_ERROR
            status in 500..599 -> SERVER_ERROR
            else -> SERVER_ERROR
        }
    }

    /**
     * Adapt a WebViewClient.onReceivedError errorCode. Never returns
     * [PreflightCode.OK] for any error code.
     */
    fun fromWebViewErrorCode(errorCode: Int): PreflightCode = when (errorCode) {
        -11 -> TLS_FAILURE // ERROR_FAILED_SSL_HANDSHAKE
        -2 -> DNS_FAILURE // ERROR_HOST_LOOKUP
        -8, -7, -6 -> UNREACHABLE // ERROR_TIMEOUT, ERROR_IO, ERROR_CONNECT
        else -> UNREACHABLE
    }
}
