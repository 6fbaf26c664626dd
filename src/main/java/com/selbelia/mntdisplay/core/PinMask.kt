package com.selbelia.mntdisplay.core

/**
 * Pure PIN-keypad glyph logic: each box is empty, shows its digit while it is the focused box,
 * else shows the mask glyph.
 */
object PinMask {
    /**
     * The glyph a PIN box shows.
     *
     * @param digit the field's current digit, or a negative value when empty.
     * @param focused whether this field is the focused entry box.
     * @param empty the empty-box glyph.
     * @param mask the filled-box mask glyph.
     */
    fun boxText(digit: Int, focused: Boolean, empty: String, mask: String): String = when {
        // The empty check comes first, so a negative digit is never shown, even in the focused
        // box.
        digit < 0 -> empty
        focused -> digit.toString()
        else -> mask
    }
}
