package com.selbelia.mntdisplay.core

/**
 * Fixed-capacity, thread-safe ring buffer of recent hardware key event summaries.
 *
 * Android-free so the eviction and snapshot-ordering contract can be verified by
 * plain JUnit.
 */
class KeyEventRing(private val capacity: Int = DEFAULT_CAPACITY) {

    /**
     * Capacity must be at least 1. With 0, add indexes an empty array.
     */
    private val items = arrayOfNulls<String>(capacity)
    private var next = 0
    private var size = 0

    @Synchronized
    fun add(line: String) {
        // Once full, this overwrites the oldest entry.
        items[next] = line
        next = (next + 1) % capacity
        if (size < capacity) size++
    }

    /** Lines oldest-to-newest. */
    @Synchronized
    fun snapshot(): List<String> {
        val out = ArrayList<String>(size)
        // Adding capacity keeps the index non-negative, because Kotlin's % can return a negative
        // result. With capacity 100, size 2 and next 2, start is 0.
        val start = (next - size + capacity) % capacity
        for (i in 0 until size) out.add(checkNotNull(items[(start + i) % capacity]))
        return out
    }

    @Synchronized
    fun clear() {
        // Slots are not nulled. Old lines stay referenced until overwritten but are hidden by size
        // 0.
        next = 0
        size = 0
    }

    companion object {
        const val DEFAULT_CAPACITY: Int = 100

        /**
         * Format one key event into the summary line stored in the ring. Flags and
         * source are rendered as `0x`-prefixed hex. [deviceName] covers a nullable
         * device name and is shown as `?` when absent.
         */
        fun describe(
            action: String,
            keyCode: Int,
            scanCode: Int,
            repeatCount: Int,
            flags: Int,
            deviceName: String?,
            source: Int,
            elapsedMs: Long
        ): String =
            "t=${elapsedMs}ms $action keyCode=$keyCode scanCode=$scanCode repeat=$repeatCount " +
                "flags=0x${Integer.toHexString(flags)} source=0x${Integer.toHexString(source)} " +
                "device=${deviceName ?: "?"}"
    }
}
