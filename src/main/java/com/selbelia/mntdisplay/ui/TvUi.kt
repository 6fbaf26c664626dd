/*
 * Builds Android views in code with shared styles and spacing. Every size passes through dp, which
 * turns density-independent pixels into whole screen pixels for the context's display. Each text
 * helper creates a TextView, applies a style from R and sets vertical padding; mono and keyValue
 * reuse muted and body rather than styling anew. No helper attaches the returned view to a parent,
 * so callers add it to their own layout.
 */
package com.selbelia.mntdisplay.ui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.selbelia.mntdisplay.R

/**
 * Small shared view helpers.
 */
object TvUi {

    /**
     * toInt truncates, so a fractional result rounds down: at density 1.5, 3 dp gives 4.5 pixels
     * and becomes 4.
     */
    fun dp(context: Context, value: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            context.resources.displayMetrics,
        ).toInt()

    /**
     * A button wearing the shared control style ([R.style.Widget_MntDisplay_Button]).
     */
    fun button(
        context: Context,
        text: CharSequence,
        enabled: Boolean = true,
        onClick: () -> Unit,
    ): Button = Button(context, null, 0, R.style.Widget_MntDisplay_Button).apply {
        this.text = text
        isEnabled = enabled
        isFocusable = true
        isAllCaps = false
        // These params suit a LinearLayout parent. The margins leave 6 dp above and below and 12
        // dp on the right, which spaces buttons placed side by side in a row.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { setMargins(0, dp(context, 6), dp(context, 12), dp(context, 6)) }
        setOnClickListener { onClick() }
    }

    fun heading(context: Context, text: CharSequence): TextView = TextView(context).apply {
        this.text = text
        TextViewCompat.setTextAppearance(this, R.style.TextAppearance_MntDisplay_Title)
        setPadding(0, dp(context, 20), 0, dp(context, 8))
    }

    fun body(context: Context, text: CharSequence): TextView = TextView(context).apply {
        this.text = text
        TextViewCompat.setTextAppearance(this, R.style.TextAppearance_MntDisplay_Body)
        setPadding(0, dp(context, 4), 0, dp(context, 4))
    }

    fun muted(context: Context, text: CharSequence): TextView = TextView(context).apply {
        this.text = text
        TextViewCompat.setTextAppearance(this, R.style.TextAppearance_MntDisplay_Muted)
        setPadding(0, dp(context, 2), 0, dp(context, 2))
    }

    fun mono(context: Context, text: CharSequence): TextView =
        muted(context, text).apply { typeface = Typeface.MONOSPACE }

    /** A "label  value" row. */
    fun keyValue(context: Context, key: CharSequence, value: CharSequence?): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(context, 2), 0, dp(context, 2))
            addView(
                muted(context, key).apply {
                    // A fixed 320 dp label width lines up the values across stacked rows.
                    layoutParams = LinearLayout.LayoutParams(dp(context, 320), LinearLayout.LayoutParams.WRAP_CONTENT)
                },
            )
            // A null value shows the localised n/a string instead of an empty view.
            addView(
                body(context, value ?: context.getString(R.string.value_na)).apply {
                    // Zero width with weight 1 lets the value take all the space left after the
                    // label.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                },
            )
        }

    fun row(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
    }

    /** Localised yes/no, or "n/a" for an unknown value. */
    fun yesNo(context: Context, value: Boolean?): String = when (value) {
        true -> context.getString(R.string.value_yes)
        false -> context.getString(R.string.value_no)
        null -> context.getString(R.string.value_na)
    }
}
