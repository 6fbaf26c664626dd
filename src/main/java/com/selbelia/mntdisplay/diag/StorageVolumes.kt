package com.selbelia.mntdisplay.diag

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.File

/**
 * All storage volumes plus their root directory.
 *
 * `StorageVolume` exposes only `isRemovable` (removable vs non-removable) — it has NO USB-host/OTG indicator.
 */
object StorageVolumes {

    /**
     * @property directory the volume root, or null if it couldn't be determined.
     */
    data class Info(
        val description: String,
        val isRemovable: Boolean,
        val isPrimary: Boolean,
        val state: String,
        val directory: File?,
        val volume: StorageVolume,
    ) {
        /**
         * A volume whose root couldn't be determined shows dir=? rather than failing.
         */
        fun summary(): String {
            val dir = directory?.absolutePath ?: "?"
            return "$description removable=$isRemovable primary=$isPrimary state=$state dir=$dir"
        }
    }

    fun list(context: Context): List<Info> {
        // A missing StorageManager yields an empty list, which looks the same as a device with no
        // volumes.
        val sm = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
            ?: return emptyList()
        // A null description is replaced by "?", so description is never null in Info.
        return sm.storageVolumes.map { v ->
            Info(
                description = v.getDescription(context) ?: "?",
                isRemovable = v.isRemovable,
                isPrimary = v.isPrimary,
                state = v.state,
                directory = directoryOf(v),
                volume = v,
            )
        }
    }

    /** Removable volumes that are mounted and have a known root directory. */
    fun removableMounted(context: Context): List<Info> =
        list(context).filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED && it.directory != null }

    /**
     * Root directory of [volume]: `directory` on API 30+, otherwise the hidden `getPath()` via reflection;
     * null if that fails.
     */
    fun directoryOf(volume: StorageVolume): File? {
        // On API 30+ the result comes straight from the platform and can still be null, which
        // removableMounted filters out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return volume.directory
        }
        return try {
            // getPath is looked up by reflection. A missing method, any invocation failure, or a
            // non-String result all yield null.
            val m = StorageVolume::class.java.getMethod("getPath")
            (m.invoke(volume) as? String)?.let(::File)
        } catch (e: Exception) {
            null
        }
    }
}
