package com.selbelia.mntdisplay.diag

import android.content.Context
import android.os.Build
import android.view.WindowManager
import com.selbelia.mntdisplay.App
import com.selbelia.mntdisplay.display.DisplayPreferences
import com.selbelia.mntdisplay.display.ViewportInjector
import com.selbelia.mntdisplay.display.ViewportScript

/** Why the MNT page is laid out the way it is: WebView size, density, font scale,
 *  viewport meta, and the CSS viewport/initial-scale computed for that size. */
object DisplayLayoutInfo {

    /** [widthPx]/[heightPx] are the WebView's laid-out size. */
    data class WebViewMetrics(val widthPx: Int, val heightPx: Int, val textZoom: Int)

    /**
     * A linkedMapOf keeps the keys in insertion order, so the report lists them in the order
     * written here.
     */
    fun collect(app: App): Map<String, Any?> {
        val dm = app.resources.displayMetrics
        val density = dm.density
        val config = app.resources.configuration

        val wv = app.webViewMetrics
        // Uses the window size when no WebView metrics exist yet or either side is 0. The third
        // value records which size was used.
        val (wvW, wvH, source) =
            if (wv != null && wv.widthPx > 0 && wv.heightPx > 0) Triple(wv.widthPx, wv.heightPx, "webView")
            else windowSizePx(app).let { (w, h) -> Triple(w, h, "window") } // not laid out yet

        val layoutWidth = DisplayPreferences.layoutWidth(app)
        // The script is built from the same width and height that are reported, so the viewport
        // meta and initial scale match the reported pixel size.
        val script = ViewportScript(layoutWidth, wvW, wvH, density)

        return linkedMapOf(
            "webViewWidthPx" to wvW,
            "webViewHeightPx" to wvH,
            "webViewSizeSource" to source,          // webView = authoritative, window = pre-layout guess
            "density" to density,
            "densityDpi" to dm.densityDpi,
            "fontScale" to config.fontScale,
            "textZoom" to (wv?.textZoom ?: 100),
            "textZoomSource" to (if (wv != null) "webView" else "configured"),
            "defaultCssViewportWidth" to script.defaultCssViewportWidth,
            "defaultCssViewportHeight" to script.defaultCssViewportHeight,
            "layoutWidth" to layoutWidth,
            "initialScale" to script.initialScale,
            "viewportMeta" to script.metaContent,
            "documentStartScriptSupported" to ViewportInjector.documentStartScriptSupported(),
        )
    }

    /** Best-effort window size when the WebView isn't laid out yet. */
    fun windowSizePx(context: Context): Pair<Int, Int> {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        // currentWindowMetrics needs API 30. Below that, or with no WindowManager, display metrics
        // are used instead.
        if (wm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = wm.currentWindowMetrics.bounds
            return b.width() to b.height()
        }
        val dm = context.resources.displayMetrics
        return dm.widthPixels to dm.heightPixels
    }
}
