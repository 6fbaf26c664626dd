package com.selbelia.mntdisplay.display

import android.util.Log
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.selbelia.mntdisplay.contract.OriginPolicy

/**
 * Owns the document-start layout-viewport script for the active server origin.
 *
 * The script is registered through [WebViewCompat.addDocumentStartJavaScript] so that it runs
 * before the document parses, and [reapply] evaluates the same script again at runtime once a page
 * of that origin has finished loading.
 */
class ViewportInjector(private val webView: WebView) {

    /** The viewport script most recently built for [currentOrigin]. */
    var current: ViewportScript? = null
        private set

    /** Origin the last [register] call targeted, or null when nothing has been requested. */
    var currentOrigin: String? = null
        private set

    /**
     * Origin the active document-start registration is bound to, or null when no registration is
     * active. Set only when a script was actually registered with
     * [WebViewCompat.addDocumentStartJavaScript].
     */
    var registeredOrigin: String? = null
        private set

    private var handler: ScriptHandler? = null

    /**
     * Registers a new script unless [baseOrigin] and the metrics already match the current one.
     * Returns true when a new registration was attempted.
     */
    fun ensure(
        baseOrigin: String,
        layoutWidth: Int,
        widthPx: Int,
        heightPx: Int,
        density: Float,
    ): Boolean {
        // The check compares against currentOrigin, not registeredOrigin, and density must match
        // exactly as a Float.
        if (currentOrigin == baseOrigin &&
            matches(layoutWidth, widthPx, heightPx, density)
        ) {
            return false
        }
        register(baseOrigin, layoutWidth, widthPx, heightPx, density)
        return true
    }

    /**
     * Builds a new [ViewportScript] for the given metrics and, when the layout width is active,
     * registers it as a document-start script for [baseOrigin], replacing any previous one.
     *
     * Returns the resolved script regardless.
     */
    fun register(
        baseOrigin: String,
        layoutWidth: Int,
        widthPx: Int,
        heightPx: Int,
        density: Float,
    ): ViewportScript {
        val script =
            ViewportScript(layoutWidth, widthPx, heightPx, density)
        // The old registration is removed before the new one is added, so at most one
        // document-start script is held at a time.
        clear()
        current = script
        // current and currentOrigin are set before the early returns below. An inactive script, an
        // unsupported runtime or a failed registration therefore still counts as current, and
        // ensure will not retry it for the same origin and metrics.
        currentOrigin = baseOrigin
        val scriptText = script.script ?: return script
        if (!documentStartScriptSupported()) return script
        try {
            // Remember the origin this registration is bound to.
            handler =
                WebViewCompat.addDocumentStartJavaScript(
                    webView,
                    scriptText,
                    setOf(baseOrigin),
                )
            // This is reached only when the call returned; after a failure, handler and
            // registeredOrigin stay null from clear().
            registeredOrigin = baseOrigin
        } catch (t: Exception) {
            Log.w(TAG, "document-start script registration failed: ${t.javaClass.simpleName}")
        }
        return script
    }

    /**
     * True when [current] already targets the same metrics so re-registration can be skipped.
     */
    fun matches(
        layoutWidth: Int,
        widthPx: Int,
        heightPx: Int,
        density: Float,
    ): Boolean {
        val script = current ?: return false
        return script.layoutWidth == layoutWidth &&
            script.webViewWidthPx == widthPx &&
            script.webViewHeightPx == heightPx &&
            script.density == density
    }

    /**
     * Re-applies the current viewport script at runtime when [finishedUrl] belongs to [baseOrigin].
     */
    fun reapply(finishedUrl: String, baseOrigin: String) {
        // Pages of any other origin are left untouched, matching the single-origin rule the
        // registration uses.
        if (OriginPolicy.originOf(finishedUrl) != baseOrigin) return
        val script = current?.script ?: return
        try {
            // This runs whether or not a document-start registration exists, so on runtimes
            // without the feature this is the only place the script is applied.
            webView.evaluateJavascript(script, null)
        } catch (t: Exception) {
            Log.w(TAG, "viewport re-apply failed: ${t.javaClass.simpleName}")
        }
    }

    /** Removes the active document-start registration, if any. Idempotent and cheap to call again. */
    fun clear() {
        val registered = handler ?: return
        // The handle is dropped before remove(), so a throwing removal cannot leave a stale
        // handler, and a second call returns early.
        handler = null
        registeredOrigin = null
        try {
            registered.remove()
        } catch (t: Exception) {
            Log.w(TAG, "document-start script removal failed: ${t.javaClass.simpleName}")
        }
    }

    companion object {
        private const val TAG = "MntDisplayViewport"

        /**
         * True when this runtime supports document-start script injection; a failing check reports
         * false.
         */
        fun documentStartScriptSupported(): Boolean =
            runCatching { WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) }
                .getOrDefault(false)
    }
}
