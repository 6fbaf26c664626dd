package com.selbelia.mntdisplay.display

/**
 * Display size class for the WebView; [DEVICE] means the device width.
 * Default [DEFAULT] is the 1920px layout.
 */
object LayoutWidth {
    const val DEVICE = 0
    const val DEFAULT = 1920

    val VALUES: List<Int> = listOf(DEVICE, 1280, 1600, DEFAULT, 2560)

    fun isValid(width: Int?): Boolean = width != null && width in VALUES

    /**
     * Null or unlisted values become 1920. For example, 1366 becomes 1920.
     */
    fun normalize(raw: Int?): Int = if (isValid(raw)) raw!! else DEFAULT

    fun parse(raw: String?): Int = normalize(raw?.trim()?.toIntOrNull())

    fun next(current: Int): Int = step(current, 1)

    fun previous(current: Int): Int = step(current, -1)

    private fun step(current: Int, delta: Int): Int {
        val normalized = normalize(current)
        val index = VALUES.indexOf(normalized)
        val size = VALUES.size
        // Kotlin % keeps the sign of the dividend, hence the added size. For example, index 0
        // minus 1 gives (-1 % 5 + 5) % 5 = 4, which is 2560, and index 4 plus 1 gives 0, which is
        // DEVICE.
        val wrapped = ((index + delta) % size + size) % size
        return VALUES[wrapped]
    }
}
