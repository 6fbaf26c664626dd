package com.selbelia.mntdisplay

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import com.selbelia.mntdisplay.display.DisplayActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The README's start command (tools/start.sh), not a test: Robolectric stands in for the TV. It
 * starts the real App and DisplayActivity from the manifest's launcher intent, follows the
 * activities the app starts and prints the front activity and the text its screen shows after each
 * step. With `-Dstart.file=<config>` it then opens that file with the app as ImportIntakeActivity
 * receives it (VIEW with the file's URI) and, since the WebView renders nothing here, fetches the
 * display URL with the cookie the app installed and reports that load to the app's WebView client.
 */
@RunWith(RobolectricTestRunner::class)
class StartDriver {

    private val app get() = TestDevice.app
    private var display: ActivityController<DisplayActivity>? = null
    private var top: ActivityController<out Activity>? = null
    /** What the driver loaded into each WebView, shown in place of its rendering. */
    private val pages = mutableMapOf<WebView, String>()

    @Test
    fun start() {
        TestDevice.addPrimaryStorage()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        follow("launcher intent", launch)
        val file = System.getProperty("start.file")?.takeIf { it.isNotBlank() } ?: return
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(File(file).absoluteFile), "application/json")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val front = follow("VIEW ${view.data}", view)
        if (front !is DisplayActivity) return
        // The app's preflight runs on App.executor; its result lands on the main looper.
        waitFor { app.lastPreflightSummary != null }
        screen("preflight: ${app.lastPreflightSummary}", front)
        val web = find(front.window.decorView, WebView::class.java) ?: return
        val url = shadowOf(web).lastLoadedUrl ?: return
        load(web, url)
        screen("page load reported to DisplayWebViewClient", front)
    }

    /** Starts [intent] as the system would and then each activity the front one starts. */
    private fun follow(step: String, first: Intent): Activity {
        var intent: Intent? = first
        var label = step
        lateinit var front: Activity
        while (intent != null) {
            val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?: error("no activity of the app takes $intent")
            // The front activity leaves the front for the one it starts (one that finished, never
            // resumed, has nothing to stop).
            top?.takeIf { !it.get().isFinishing }?.pause()?.stop()
            val old = display
            val controller = if (info.name == DisplayActivity::class.java.name && old != null) {
                // CLEAR_TOP | SINGLE_TOP (or a relaunch) reaches the existing display.
                old.newIntent(intent).restart().resume()
            } else {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(info.name) as Class<out Activity>
                // An activity that finishes in onCreate is neither started nor resumed.
                val built = Robolectric.buildActivity(cls, intent).create()
                if (!built.get().isFinishing) built.start().postCreate(null).resume().visible()
                @Suppress("UNCHECKED_CAST")
                if (cls == DisplayActivity::class.java) display = built as ActivityController<DisplayActivity>
                built
            }
            top = controller
            front = controller.get()
            settle()
            screen(label, front)
            intent = shadowOf(front).nextStartedActivity
            label = "started by ${front.javaClass.simpleName}"
        }
        return front
    }

    /** The WebView's main-frame load, done the way the WebView would, reported to its client. */
    private fun load(web: WebView, url: String) {
        val client = shadowOf(web).webViewClient
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        client.onPageStarted(web, url, null)
        val intercepted = client.shouldInterceptRequest(web, request)
        try {
            val (status, reason, body) = if (intercepted != null) {
                Triple(intercepted.statusCode, intercepted.reasonPhrase, "")
            } else {
                val conn = URL(url).openConnection() as HttpURLConnection
                CookieManager.getInstance().getCookie(url)?.let { conn.setRequestProperty("Cookie", it) }
                conn.setRequestProperty("User-Agent", web.settings.userAgentString)
                val code = conn.responseCode
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                Triple(code, conn.responseMessage ?: "", stream?.use { it.readBytes().decodeToString() } ?: "")
            }
            val title = Regex("<title>(.*?)</title>", RegexOption.IGNORE_CASE).find(body)?.groupValues?.get(1)
            pages[web] = "${title ?: url} — HTTP $status"
            if (status >= 400) {
                client.onReceivedHttpError(web, request, WebResourceResponse(
                    "text/html", "utf-8", status, reason.ifBlank { "Error" }, emptyMap(), body.byteInputStream(),
                ))
            }
        } catch (e: IOException) {
            pages[web] = "$url — $e"
            client.onReceivedError(web, request, object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                override fun getDescription() = e.toString()
            })
        }
        client.onPageFinished(web, url)
        settle()
    }

    private fun screen(step: String, activity: Activity) {
        println("== $step")
        val state = if (activity.isFinishing) " (finishing)" else ""
        println("front activity: ${activity.componentName.shortClassName}$state")
        dump(activity.window.decorView, "  ")
        activity.findViewById<View>(R.id.status_overlay)?.let {
            println("  overlay: ${if (it.visibility == View.VISIBLE) "shown" else "hidden"}")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
        ShadowToast.reset()
        println()
    }

    /** Visible text of the view tree: TextViews, Buttons ([label], * when selected), the WebView. */
    private fun dump(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is WebView -> println(pages[v]?.let { "$indent[page shown: $it]" }
                ?: "$indent[WebView: ${shadowOf(v).lastLoadedUrl}, nothing rendered yet]")
            is Button -> println("$indent[${v.text}]${if (v.isSelected) " *" else ""}")
            is TextView -> v.text.toString().takeIf { it.isNotBlank() }?.lines()?.forEach { println("$indent$it") }
            is ViewGroup -> for (i in 0 until v.childCount) dump(v.getChildAt(i), indent)
        }
    }

    private fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, at most 5 s (the app's executors are real threads). */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            settle()
            Thread.sleep(50)
        }
        settle()
    }
}
