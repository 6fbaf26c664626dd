/*
 * Adapts the WebView CookieManager to the async cookie-store contract, turning each cookie write
 * into a boolean callback delivered on the main thread, with flush persisting pending cookies.
 */
package com.selbelia.mntdisplay.display

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import com.selbelia.mntdisplay.core.AsyncCookieStore

/**
 * Cookie store backed by the WebView [CookieManager].
 *
 * Callbacks are delivered on the main thread.
 */
class WebViewCookieStore : AsyncCookieStore {

    /**
     * Looked up through getInstance on every access instead of being cached at construction.
     */
    private val manager get() = CookieManager.getInstance()
    private val main = Handler(Looper.getMainLooper())

    override fun setCookie(url: String, value: String, callback: (Boolean) -> Unit) {
        val cookieManager = manager
        cookieManager.setAcceptCookie(true)
        // A null success from the platform is reported as false.
        cookieManager.setCookie(url, value) { success ->
            val ok = success ?: false
            // Already on the main thread, so the callback runs directly without an extra post.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback(ok)
            } else {
                main.post { callback(ok) }
            }
        }
    }

    override fun flush() {
        manager.flush()
    }
}
