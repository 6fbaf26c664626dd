package com.selbelia.mntdisplay.display

/** Coordinator states of the display. */
enum class DisplayState {
    IDLE,
    PREFLIGHT,
    LOADING,
    /**
     * The only state in which width changes reach the page.
     */
    SHOWING,
    FAILURE,
}
