/*
 * Builds the display section of the setup screen into a given LinearLayout: a layout-width
 * stepper, a kiosk-lock toggle, and read-only key/value lists from the kiosk diagnostics and
 * DisplayLayoutInfo. Each button reads the stored preference at click time and writes the new
 * value through DisplayPreferences inside host.requireSetupSession. It then shows a toast and
 * calls host.render(), so labels change only when the section is rebuilt.
 */
package com.selbelia.mntdisplay.setup

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.selbelia.mntdisplay.R
import com.selbelia.mntdisplay.diag.DisplayLayoutInfo
import com.selbelia.mntdisplay.display.DisplayPreferences
import com.selbelia.mntdisplay.display.LayoutWidth
import com.selbelia.mntdisplay.ui.TvUi

class DisplayPanel(private val host: SetupActivity) {

    /**
     * Appends in a fixed order: the width heading and note, the stepper row, the kiosk heading,
     * note and toggle, then the two diagnostics lists.
     */
    fun render(content: LinearLayout) {
        val activity = host
        activity.run {
            content.addView(TvUi.heading(activity, getString(R.string.display_layout_width)))
            content.addView(TvUi.body(activity, getString(R.string.display_layout_width_note)))
            val current = DisplayPreferences.layoutWidth(activity)
            val row = TvUi.row(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            val currentLabel = TextView(activity).apply {
                // Shows the width read at render time; clicks do not update it directly, only the
                // re-render after select does.
                text = label(current)
                TextViewCompat.setTextAppearance(this, R.style.TextAppearance_MntDisplay_Body)
                layoutParams = LinearLayout.LayoutParams(TvUi.dp(activity, 320), ViewGroup.LayoutParams.WRAP_CONTENT)
                gravity = Gravity.CENTER
            }
            row.addView(TvUi.button(activity, getString(R.string.display_layout_previous)) {
                // Steps from the freshly read stored width rather than the captured current value.
                select(LayoutWidth.previous(DisplayPreferences.layoutWidth(activity)))
            })
            row.addView(currentLabel)
            row.addView(TvUi.button(activity, getString(R.string.display_layout_next)) {
                select(LayoutWidth.next(DisplayPreferences.layoutWidth(activity)))
            })
            content.addView(row)
            content.addView(TvUi.heading(activity, getString(R.string.display_kiosk_lock)))
            content.addView(TvUi.body(activity, getString(R.string.display_kiosk_lock_note)))
            val locked = DisplayPreferences.kioskLock(activity)
            content.addView(
                TvUi.button(
                    activity,
                    getString(if (locked) R.string.display_kiosk_lock_on else R.string.display_kiosk_lock_off)
                ) { toggleKiosk(!DisplayPreferences.kioskLock(activity)) }
            )
            content.addView(TvUi.heading(activity, getString(R.string.display_kiosk_state)))
            app.kiosk.diagnostics().forEach { (key, value) ->
                content.addView(TvUi.keyValue(activity, key, value?.toString()))
            }
            content.addView(TvUi.heading(activity, getString(R.string.diag_display_layout)))
            DisplayLayoutInfo.collect(app).forEach { (key, value) ->
                content.addView(TvUi.keyValue(activity, key, value?.toString()))
            }
        }
    }

    private fun toggleKiosk(enabled: Boolean) = host.requireSetupSession {
        DisplayPreferences.setKioskLock(host, enabled)
        // Stores the flag first, then hands the same flag to the kiosk before the toast and
        // re-render.
        host.app.kiosk.onPreferenceChanged(enabled)
        host.toast(host.getString(R.string.display_kiosk_changed, host.getString(if (enabled) R.string.value_on else R.string.value_off)))
        host.render()
    }

    private fun select(width: Int) = host.requireSetupSession {
        DisplayPreferences.setLayoutWidth(host, width)
        host.toast(host.getString(R.string.display_layout_changed, label(width)))
        host.render()
    }

    // 0 follows the device width; 1920 is the default layout width.
    private fun label(width: Int): String = when (width) {
        // A width matching neither DEVICE nor DEFAULT falls to the else branch, which formats the
        // plain pixel string with that number.
        LayoutWidth.DEVICE -> host.getString(R.string.display_layout_device_width)
        LayoutWidth.DEFAULT -> host.getString(R.string.display_layout_px_default, width)
        else -> host.getString(R.string.display_layout_px, width)
    }
}
