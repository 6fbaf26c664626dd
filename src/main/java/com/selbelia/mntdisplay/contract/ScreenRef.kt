package com.selbelia.mntdisplay.contract

/** The screen a config shows; [id] is null when the file does not carry one. */
data class ScreenRef(
    val slug: String,
    val name: String,
    val id: Int?,
)
