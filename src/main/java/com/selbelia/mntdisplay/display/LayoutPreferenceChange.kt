package com.selbelia.mntdisplay.display

/** Reload policy for the display-only width preference. */
object LayoutPreferenceChange {
    /** True when a width change applies to the page currently showing. */
    fun reloadsPage(state: DisplayState): Boolean = state == DisplayState.SHOWING
}
