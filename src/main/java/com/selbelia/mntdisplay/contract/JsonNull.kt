package com.selbelia.mntdisplay.contract

/**
 * The value [StrictJson] gives an explicit JSON `null`, so a member that is present but null stays
 * apart from an absent one (which a map lookup returns as Kotlin null).
 */
object JsonNull
