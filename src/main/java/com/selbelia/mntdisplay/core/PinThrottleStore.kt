package com.selbelia.mntdisplay.core

/**
 * Key-value storage for [PinThrottleState]; it must survive app restarts.
 */
interface PinThrottleStore {
    fun getLong(key: String, default: Long): Long
    fun putLong(key: String, value: Long)

    /** Null when [key] is absent. */
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun remove(key: String)
}
