package com.selbelia.mntdisplay.display

import android.view.View
import android.widget.TextView
import com.selbelia.mntdisplay.R

/** Manages the branded overlay shown during preflight, loading, and failure states. */
class StatusOverlay(private val root: View) {
    private val title: TextView = root.findViewById(R.id.status_title)
    private val message: TextView = root.findViewById(R.id.status_message)
    private val detail: TextView = root.findViewById(R.id.status_detail)
    private val countdown: TextView = root.findViewById(R.id.status_countdown)
    val isVisible: Boolean get() = root.visibility == View.VISIBLE

    fun showConnecting(origin: String, note: String? = null) {
        show(
            root.context.getString(R.string.app_name),
            root.context.getString(R.string.status_connecting, origin),
            note
        )
    }

    fun showLoading(note: String?) {
        show(root.context.getString(R.string.app_name), root.context.getString(R.string.status_loading), note)
    }

    fun showNoConfig() {
        show(
            root.context.getString(R.string.status_no_config_title),
            root.context.getString(R.string.status_no_config_message),
            null
        )
    }

    fun showFailure(code: String, humanText: String, detailText: String?) {
        show(code, humanText, detailText)
    }

    /**
     * Null hides the countdown, zero or less shows the retry-now text, and a positive value shows
     * the seconds.
     */
    fun setCountdown(seconds: Int?) {
        if (seconds == null) {
            countdown.visibility = View.GONE
        } else {
            countdown.visibility = View.VISIBLE
            countdown.text = if (seconds <= 0) root.context.getString(R.string.status_retry_now)
            else root.context.getString(R.string.status_retry_in, seconds)
        }
    }

    /** Shows the remaining load-timeout seconds, never below zero. */
    fun setLoadCountdown(seconds: Int) {
        countdown.visibility = View.VISIBLE
        countdown.text = root.context.getString(R.string.status_load_timeout_in, seconds.coerceAtLeast(0))
    }

    fun hide() {
        // Hides the whole overlay, and the next show makes it visible again.
        root.visibility = View.GONE
    }

    /**
     * Every show hides the countdown, so callers must set it afterwards.
     */
    private fun show(titleText: String, messageText: String, detailText: String?) {
        title.text = titleText
        message.text = messageText
        detail.text = detailText ?: ""
        // An empty or null detail hides its line.
        detail.visibility = if (detailText.isNullOrEmpty()) View.GONE else View.VISIBLE
        countdown.visibility = View.GONE
        root.visibility = View.VISIBLE
    }
}
