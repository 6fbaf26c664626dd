package com.selbelia.mntdisplay.store

import com.selbelia.mntdisplay.contract.DisplayConfig
import com.selbelia.mntdisplay.contract.DisplayConfigValidator
import com.selbelia.mntdisplay.core.Json
import java.io.File
import java.io.IOException

/**
 * Static display configurations: validated canonical JSON files in a private directory, with the
 * display secret in the secret store and only a `@secret-store` marker on disk. `active.json` holds
 * the active configId. The state-changing operations and the reads that back them run under one
 * intrinsic lock.
 */
class ConfigStore(
    private val filesDir: File,
    private val secrets: SecretStore,
    private val webState: WebStateClearer,
) {
    private val configsDir = File(filesDir, "configs")
    private val activeFile = File(filesDir, "active.json")

    /**
     * What a loaded configuration yields: the validated parsed object and, separately, the display key.
     */
    data class Loaded(
        val config: DisplayConfig,
        val key: String?,
    )

    sealed class LoadResult {
        abstract val configId: String

        data class Ok(val loaded: Loaded) : LoadResult() {
            override val configId: String get() = loaded.config.configId
        }

        /**
         * The stored configuration cannot be used. [transient] is true when the secret store was
         * unavailable, which does not prove the key is gone.
         */
        data class Broken(
            override val configId: String,
            val reason: String,
            val transient: Boolean = false,
        ) : LoadResult()
    }

    /**
     * The active configuration id, or null when none is active or active.json is damaged. A damaged
     * active.json is left untouched on disk.
     */
    @Synchronized
    fun activeConfigId(): String? {
        if (!activeFile.isFile) return null
        val node = Json.parseObject(activeFile.readText(Charsets.UTF_8)) ?: return null
        // A configId that does not match the id pattern counts as no active configuration.
        return Json.string(node, "configId")?.takeIf { it.matches(CONFIG_ID) }
    }

    @Synchronized
    fun loadActive(): LoadResult? = activeConfigId()?.let { load(it) }

    /**
     * Loads and revalidates a stored configuration, resolving the display key from the secret store
     * by its in-file reference. A secret-store failure is reported as a transient
     * [LoadResult.Broken].
     */
    @Synchronized
    fun load(configId: String): LoadResult? {
        // A malformed id is treated like an uninstalled one, and no path is built from it.
        if (!configId.matches(CONFIG_ID)) return null
        val file = fileFor(configId)
        if (!file.isFile) return null
        // The file is parsed once and shared with fileKeyRef; substituting the secret rebuilds the
        // document from that same parse.
        val node = Json.parseObject(file.readText(Charsets.UTF_8))
            ?: return LoadResult.Broken(configId, "file is not a JSON object")
        // Substitution works on a copy, so node keeps the marker that fileKeyRef checks.
        val document = Json.mutableCopy(node) as MutableMap<String, Any?>
        // A file holding the marker needs its key from the secret store. An unavailable store is
        // transient; a missing or mismatched key is not.
        if ((document["displayAuth"] as? MutableMap<String, Any?>)?.get("key") == KEY_MARKER) {
            val fileRef = fileKeyRef(node)
            if (fileRef == null) {
                return LoadResult.Broken(
                    configId,
                    "display key id missing from the file",
                )
            }
            val slot = try {
                secrets.get(configId)
            } catch (error: SecretStoreException) {
                return LoadResult.Broken(configId, error.message ?: "secret store unavailable", transient = true)
            }
            // The secret store mutates before the file does, so an interruption can leave a slot
            // older or newer than the reference in the file. Only an exact keyId+revision match is usable.
            val entry = slot?.resolve(fileRef.keyId, fileRef.revision)
                ?: return LoadResult.Broken(
                    configId,
                    "display key ${fileRef.keyId} (revision ${fileRef.revision ?: "?"}) missing from the secret store",
                )
            (document["displayAuth"] as MutableMap<String, Any?>)["key"] = entry.key
        }
        // Validation runs on the document with the real key in place, the same form that was
        // installed.
        val result = DisplayConfigValidator.validate(Json.write(document))
        val parsed = result.config
        if (!result.ok || parsed == null) {
            return LoadResult.Broken(configId, result.errors.joinToString(", ") { it.code })
        }
        // A file's name and its content must agree; a copied or renamed file is reported as
        // Broken.
        if (parsed.configId != configId) {
            return LoadResult.Broken(configId, "configId mismatch")
        }
        return LoadResult.Ok(Loaded(parsed, parsed.displayAuth?.key))
    }

    @Synchronized
    fun listInstalled(): List<LoadResult> {
        val files = configsDir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return emptyList()
        // Sorted case-insensitively by name. Broken entries have no name and sort first, and ties
        // fall back to configId.
        return files
            .mapNotNull { file ->
                val id = file.name.removeSuffix(".json")
                // JSON files whose name is not a config id are skipped, not reported as Broken.
                if (id.matches(CONFIG_ID)) load(id) else null
            }
            .sortedWith(compareBy({ (it as? LoadResult.Ok)?.loaded?.config?.name?.lowercase() ?: "" }, { it.configId }))
    }

    /**
     * Broken configurations are dropped here.
     */
    fun installedConfigs(): List<DisplayConfig> =
        listInstalled().mapNotNull { (it as? LoadResult.Ok)?.loaded?.config }

    /**
     * Installs (or replaces) a configuration and clears the browser state when the active origin or
     * credential changes. The secret-store entry is written first, the canonical file atomically
     * second, and if the file write fails the previous secret state is restored.
     */
    @Synchronized
    fun install(config: DisplayConfig) {
        val wasActive = activeConfigId() == config.configId
        // Snapshot the active config before its file is overwritten, so the web-state check below
        // compares old against new.
        val previous = if (wasActive) (loadActive() as? LoadResult.Ok)?.loaded else null
        val document = Json.mutableCopy(Json.parseObject(config.canonicalJson) ?: error("canonical JSON is not an object"))
            as MutableMap<String, Any?>
        val key = config.displayAuth?.key
        val incoming = config.displayAuth?.let { KeyEntry(it.keyId, config.revision, it.key) }
        // Read before any put so a failed file write can restore exactly this slot.
        val slot = incoming?.let { secrets.get(config.configId) }
        val previousKeyOnDisk = incoming?.let { currentFileEntry(config.configId, slot) }
        if (incoming != null) {
            // Keep the entry the current file references, so that file still resolves if the
            // write below is interrupted.
            val priorEntry = previousKeyOnDisk?.takeIf {
                // An entry with the same keyId and revision would be replaced by the incoming one
                // anyway, so only a differing entry is kept.
                it.keyId != incoming.keyId || it.revision != incoming.revision
            }
            (document["displayAuth"] as MutableMap<String, Any?>)["key"] = KEY_MARKER
            secrets.put(config.configId, KeySlot(incoming, priorEntry))
        }
        configsDir.mkdirs()
        try {
            atomicWrite(fileFor(config.configId), Json.write(document))
        } catch (error: Exception) {
            if (incoming != null) {
                try {
                    // Restores the slot as read above, or removes it when none existed before this
                    // install.
                    if (slot != null) secrets.put(config.configId, slot) else secrets.remove(config.configId)
                } catch (_: SecretStoreException) {
                    // keep the original error
                }
            }
            throw error
        }
        // The file now references the new key; the previous entry is no longer needed.
        if (incoming != null) {
            secrets.put(config.configId, KeySlot(incoming))
        } else {
            // A config without displayAuth leaves no key behind; the remove happens only after the
            // file is written.
            secrets.remove(config.configId)
        }
        // Web state is cleared only when the replaced config was the active one and its origin,
        // keyId or key changed.
        if (previous != null && previous.webStateDiffers(Loaded(config, key))) {
            webState.clearAll("active configuration replaced with different origin or credential")
        }
    }

    @Synchronized
    fun activate(configId: String) {
        val loaded = (load(configId) as? LoadResult.Ok)?.loaded
            ?: throw IllegalArgumentException("configuration $configId is not installed or is damaged")
        val previous = (loadActive() as? LoadResult.Ok)?.loaded
        // Computed before active.json is rewritten; afterwards it would always be false.
        val changed = activeConfigId() != configId
        // Written even for the same id, so the file always ends up naming this config.
        atomicWrite(activeFile, Json.write(mapOf("configId" to configId)))
        // Also reset for the same id when its origin or key changed.
        if (changed || previous == null || previous.webStateDiffers(loaded)) {
            webState.clearAll("active configuration changed")
        }
    }

    /** Removes a configuration; clears the active one and the web state if it was active. */
    @Synchronized
    fun remove(configId: String) {
        if (activeConfigId() == configId) {
            // active.json goes first, so the store never points at a deleted config.
            activeFile.delete()
            webState.clearAll("active configuration removed")
        }
        fileFor(configId).delete()
        secrets.remove(configId)
    }

    /** Removes all configurations, keys and the web state. */
    @Synchronized
    fun clearAll() {
        activeFile.delete()
        // Only direct entries are deleted, including any leftover .tmp files.
        configsDir.listFiles()?.forEach { it.delete() }
        secrets.clear()
        webState.clearAll("all configurations cleared")
    }

    private fun fileFor(configId: String): File = File(configsDir, "$configId.json")

    /** The in-file `displayAuth` reference (`keyId` + optional `revision`) of an already-parsed file. */
    private fun fileKeyRef(document: Map<String, Any?>): FileKeyRef? {
        val displayAuth = Json.obj(document, "displayAuth") ?: return null
        if (displayAuth["key"] != KEY_MARKER) return null
        val keyId = Json.string(displayAuth, "keyId") ?: return null
        // The revision comes from the document's top level, not from displayAuth.
        val revision = Json.long(document, "revision")
        return FileKeyRef(keyId, revision?.toInt())
    }

    private data class FileKeyRef(val keyId: String, val revision: Int?)

    /**
     * The secret-store entry currently referenced by the configuration's on-disk file, so an
     * overwriting `put` can keep it as previous entry.
     */
    private fun currentFileEntry(configId: String, slot: KeySlot?): KeyEntry? {
        val file = fileFor(configId)
        if (!file.isFile || slot == null) return null
        val node = Json.parseObject(file.readText(Charsets.UTF_8)) ?: return null
        val ref = fileKeyRef(node) ?: return null
        return slot.resolve(ref.keyId, ref.revision)
    }

    private fun Loaded.webStateDiffers(other: Loaded): Boolean =
        config.derived.baseOrigin != other.config.derived.baseOrigin ||
            config.displayAuth?.keyId != other.config.displayAuth?.keyId ||
            key != other.key

    companion object {
        /** The store-side `@secret-store` marker: a configuration file never holds the secret itself. */
        const val KEY_MARKER = "@secret-store"
        /**
         * Lowercase UUID form only. With just hex digits and dashes, an id can never carry a path
         * separator, so fileFor stays inside configsDir.
         */
        private val CONFIG_ID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

        /** Writes atomically (temp + rename) and durably. */
        fun atomicWrite(target: File, text: String) {
            target.parentFile?.mkdirs()
            val temp = File(target.parentFile, target.name + ".tmp")
            temp.outputStream().use { out ->
                out.write(text.toByteArray(Charsets.UTF_8))
                // Flushes the temp file to storage before the rename, so the renamed file never
                // has unwritten contents.
                out.fd.sync()
            }
            if (!temp.renameTo(target)) {
                // Fall back to a non-atomic replace rather than dropping the write outright.
                if (target.exists() && !target.delete()) {
                    temp.delete()
                    throw IOException("cannot replace ${target.name}")
                }
                if (!temp.renameTo(target)) {
                    temp.delete()
                    throw IOException("cannot rename ${temp.name} to ${target.name}")
                }
            }
        }
    }
}
