package com.selbelia.mntdisplay.core

import java.io.File
import java.io.IOException

/**
 * The kernel's per-boot identifier, which changes on every reboot and only then.
 */
object BootId {

    private const val PATH = "/proc/sys/kernel/random/boot_id"

    /** Length of the [short] label. */
    private const val SHORT_LENGTH = 8

    /** The current boot id, or null where it cannot be read (or reads empty). */
    fun current(): String? = try {
        File(PATH).readText(Charsets.US_ASCII).trim().ifEmpty { null }
    } catch (_: IOException) {
        null
    } catch (_: SecurityException) {
        null
    }

    /**
     * The first characters of [id] as a label for the boot verdict, or null for a null or blank
     * id. Example: `3f2a9c1e-8d4b-...` gives `3f2a9c1e`.
     */
    fun short(id: String?): String? = id?.takeIf { it.isNotBlank() }?.take(SHORT_LENGTH)
}
