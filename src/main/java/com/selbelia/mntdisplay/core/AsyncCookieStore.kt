package com.selbelia.mntdisplay.core

/**
 * A cookie jar whose writes complete asynchronously, as the WebView's does.
 */
interface AsyncCookieStore {
    /** Sets cookie [value] for [url]; [callback] reports whether the store accepted it. */
    fun setCookie(url: String, value: String, callback: (Boolean) -> Unit)

    /** Writes accepted cookies to persistent storage. */
    fun flush()
}
