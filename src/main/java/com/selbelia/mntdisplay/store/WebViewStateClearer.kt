package com.selbelia.mntdisplay.store

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage

/**
 * [WebStateClearer] for the app's WebView: removes every cookie (then flushes the removal to
 * disk) and deletes all data kept through the WebView's [WebStorage].
 */
class WebViewStateClearer : WebStateClearer {

    override fun clearAll(reason: String) {
        Log.i(TAG, "clearing web state: $reason")
        val cookies = CookieManager.getInstance()
        cookies.removeAllCookies(null)
        cookies.flush()
        WebStorage.getInstance().deleteAllData()
    }

    private companion object {
        const val TAG = "MntDisplay"
    }
}
