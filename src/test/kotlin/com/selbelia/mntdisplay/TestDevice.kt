package com.selbelia.mntdisplay

import android.content.Context
import android.os.Process
import android.os.storage.StorageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.nio.file.Files

/** The device around the app under Robolectric: its storage, as a TV box has it. */
object TestDevice {

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** The built-in shared storage that every device has. */
    fun addPrimaryStorage(): File = ShadowEnvironment.addExternalDir("primary")

    /** A mounted USB stick. */
    fun addUsbVolume(label: String = "USB"): File {
        val dir = Files.createTempDirectory("usb").toFile()
        val volume = StorageVolumeBuilder(label, dir, label, Process.myUserHandle(), "mounted")
            .setIsRemovable(true).build()
        shadowOf(app.getSystemService(Context.STORAGE_SERVICE) as StorageManager).addStorageVolume(volume)
        return dir
    }
}
