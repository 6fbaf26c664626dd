package com.selbelia.mntdisplay.display

import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selbelia.mntdisplay.contract.OriginDecision
import com.selbelia.mntdisplay.contract.OriginPolicy
import com.selbelia.mntdisplay.core.FailureClassifier
import com.selbelia.mntdisplay.core.PreflightCode
import com.selbelia.mntdisplay.core.TlsErrorPolicy
import java.io.ByteArrayInputStream

/**
 * WebViewClient for the app-owned kiosk WebView. Policy-first: evaluates every navigation
 * and request against [OriginPolicy] and reports blocked ones to a [Listener].
 *
 * Blocked navigations stay in the WebView; blocked requests are answered with an empty 403.
 */
class DisplayWebViewClient(
    private val policy: Policy,
    private val listener: Listener
) : WebViewClient() {

    data class Policy(
        val baseOrigin: String,
        val allowedResourceOrigins: List<String>,
        val allowYouTube: Boolean,
    )

    interface Listener {
        fun onBlocked(decision: OriginDecision, origin: String?, mainFrame: Boolean)
        fun onMainFrameFinished(url: String)
        fun onMainFrameError(code: PreflightCode, detail: String)
        fun onMainFrameHttpError(status: Int)
        fun onSubResourceAuthFailure(status: Int)
        fun onTlsError(detail: String, mainFrame: Boolean)
        fun onRenderProcessGone(didCrash: Boolean): Boolean
    }

    /**
     * shouldInterceptRequest can run off the main thread, and this handler delivers its reports on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private fun decide(url: String, mainFrame: Boolean): OriginDecision =
        OriginPolicy.decide(
            url,
            policy.baseOrigin,
            policy.allowedResourceOrigins,
            policy.allowYouTube,
            mainFrame
        )

    /**
     * Returning true cancels the navigation and leaves the current page in place.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        val decision = decide(url, request.isForMainFrame)
        if (decision != OriginDecision.ALLOW) {
            listener.onBlocked(decision, OriginPolicy.originOf(url), request.isForMainFrame)
            return true  // block: stay in-WebView
        }
        return false     // allow: WebView loads it
    }

    /**
     * Final network-layer gate: every request that the policy does not allow is reported
     * to the listener (on the main thread) and answered with an empty 403.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        val mainFrame = request.isForMainFrame
        val decision = decide(url, mainFrame)
        // Null lets the WebView fetch the resource normally.
        if (decision == OriginDecision.ALLOW) return null

        val origin = OriginPolicy.originOf(url)
        // Listener code touches views and telemetry, so reports are posted to the main thread when
        // called from elsewhere.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onBlocked(decision, origin, mainFrame)
        } else {
            main.post { listener.onBlocked(decision, origin, mainFrame) }
        }
        // A non-null empty 403 stops the request.
        return WebResourceResponse(
            "text/plain",
            "utf-8",
            403,
            "Forbidden",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0))
        )
    }

    /**
     * This fires for data: and about:blank too, and the listener filters those out.
     */
    override fun onPageFinished(view: WebView, url: String) {
        listener.onMainFrameFinished(url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Sub-resource errors never fail the page.
        if (!request.isForMainFrame) return
        val code = FailureClassifier.fromWebViewErrorCode(error.errorCode)
        listener.onMainFrameError(code, "WebView error ${error.errorCode}: ${error.description}")
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        val status = errorResponse.statusCode
        if (request.isForMainFrame) {
            listener.onMainFrameHttpError(status)
            return
        }
        // Sub-resource: only report auth failures from the configured origin.
        if (status == 401 || status == 403) {
            val origin = OriginPolicy.originOf(request.url.toString())
            if (origin == policy.baseOrigin) listener.onSubResourceAuthFailure(status)
        }
    }

    // TLS/SSL errors: NEVER proceed/bypass certificate errors. Cancel the connection
    // and surface a message so invalid TLS is never silently trusted.
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Cancelled before reporting, so the connection never proceeds.
        handler.cancel()
        listener.onTlsError(
            detail = "SSL error ${error.primaryError} for ${OriginPolicy.originOf(error.url) ?: "?"}",
            mainFrame = TlsErrorPolicy.isMainFrameError(error.url, policy.baseOrigin),
        )
    }

    /**
     * The renderer process is gone; the listener recovers and decides the result.
     * Returning true avoids killing the whole app.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        val didCrash = detail.didCrash()
        Log.w(TAG, "render process gone (crashed=$didCrash)")
        // The listener's result is returned as is.
        return listener.onRenderProcessGone(didCrash)
    }

    companion object {
        private const val TAG = "MntDisplayWeb"
    }
}
