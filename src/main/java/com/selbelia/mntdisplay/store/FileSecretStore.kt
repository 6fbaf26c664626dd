package com.selbelia.mntdisplay.store

import java.io.File
import java.io.IOException

/**
 * [SecretStore] kept in app-private storage: one file per configuration in [dir], holding the
 * [KeySlot.encode] form and written atomically ([ConfigStore.atomicWrite]), so the keys survive
 * app restarts. Read and write failures are reported as [SecretStoreException].
 */
class FileSecretStore(private val dir: File) : SecretStore {

    override val mode: String = "file (app-private)"

    /**
     * A file that exists but does not decode yields null, the same as a missing slot: retrying
     * would not make it readable.
     */
    @Synchronized
    override fun get(configId: String): KeySlot? {
        val file = fileFor(configId)
        if (!file.isFile) return null
        val text = try {
            file.readText(Charsets.UTF_8)
        } catch (error: IOException) {
            throw SecretStoreException("cannot read the key of $configId", error)
        }
        return KeySlot.decode(text)
    }

    @Synchronized
    override fun put(configId: String, slot: KeySlot) {
        try {
            ConfigStore.atomicWrite(fileFor(configId), slot.encode())
        } catch (error: IOException) {
            throw SecretStoreException("cannot write the key of $configId", error)
        }
    }

    @Synchronized
    override fun remove(configId: String) {
        delete(fileFor(configId))
    }

    /** Deletes every file in [dir], leftover temp files included. */
    @Synchronized
    override fun clear() {
        dir.listFiles()?.forEach { delete(it) }
    }

    private fun fileFor(configId: String): File = File(dir, "$configId$SUFFIX")

    /** A file that is still there after the delete was not removed. */
    private fun delete(file: File) {
        if (!file.delete() && file.exists()) {
            throw SecretStoreException("cannot delete ${file.name}")
        }
    }

    private companion object {
        const val SUFFIX = ".key"
    }
}
