package com.selbelia.mntdisplay.store

import com.selbelia.mntdisplay.contract.DisplayConfig
import com.selbelia.mntdisplay.contract.DisplayConfigValidator
import com.selbelia.mntdisplay.store.ConfigStore.LoadResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class ConfigStoreTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private class RecordingClearer : WebStateClearer {
        val reasons = mutableListOf<String>()
        override fun clearAll(reason: String) {
            reasons += reason
        }
    }

    private val filesDir by lazy { tmp.newFolder("files") }
    private val keysDir by lazy { tmp.newFolder("keys") }
    private val cleared = RecordingClearer()
    private val store by lazy { ConfigStore(filesDir, FileSecretStore(keysDir), cleared) }

    /** A fresh store over the same directories, as after an app restart. */
    private fun restarted() = ConfigStore(filesDir, FileSecretStore(keysDir), RecordingClearer())

    private fun config(json: String = LOBBY): DisplayConfig =
        DisplayConfigValidator.validate(json).also { assertTrue(it.errors.toString(), it.ok) }.config!!

    private val lobby by lazy { config() }
    private val foyer by lazy { config(File("stubs/foyer-anonymous.mntdisplay.json").readText()) }

    private fun ok(result: LoadResult?) = (result as LoadResult.Ok).loaded

    @Test
    fun fileSecretStoreKeepsKeysAcrossInstances() {
        val slot = KeySlot(KeyEntry("dk_2x925bgyit", 2, NEW_KEY), KeyEntry("dk_2x925bgyit", 1, LOBBY_KEY))
        FileSecretStore(keysDir).put(ID, slot)
        assertEquals(slot, FileSecretStore(keysDir).get(ID))
        FileSecretStore(keysDir).remove(ID)
        assertNull(FileSecretStore(keysDir).get(ID))
        // An undecodable file reads as a missing slot.
        File(keysDir, "$ID.key").writeText("{not json")
        assertNull(FileSecretStore(keysDir).get(ID))
    }

    @Test
    fun anInstalledAndActivatedKeyConfigLoadsAfterARestart() {
        store.install(lobby)
        store.activate(ID)
        // The config file on disk holds only the marker, never the key.
        val onDisk = File(filesDir, "configs/$ID.json").readText()
        assertFalse(onDisk.contains(LOBBY_KEY))
        assertTrue(onDisk.contains(ConfigStore.KEY_MARKER))

        val after = restarted()
        assertEquals(ID, after.activeConfigId())
        val loaded = ok(after.loadActive())
        assertEquals(LOBBY_KEY, loaded.key)
        assertEquals(LOBBY_KEY, loaded.config.displayAuth?.key)
        assertEquals(lobby.canonicalJson, loaded.config.canonicalJson)
    }

    @Test
    fun webStateIsClearedExactlyWhenTheActiveOriginOrCredentialChanges() {
        store.install(lobby)
        assertEquals(0, cleared.reasons.size)
        store.activate(ID)
        assertEquals(1, cleared.reasons.size)
        // Re-activating the same config, or replacing it with a new revision of the same origin
        // and key, keeps the session cookie.
        store.activate(ID)
        store.install(config(LOBBY.replace("\"revision\": 1", "\"revision\": 2")))
        assertEquals(1, cleared.reasons.size)
        // A new key for the active config, then a new origin, each clear.
        store.install(config(LOBBY.replace(LOBBY_KEY, NEW_KEY)))
        assertEquals(2, cleared.reasons.size)
        assertEquals(NEW_KEY, ok(restarted().loadActive()).key)
        store.install(config(LOBBY.replace(LOBBY_KEY, NEW_KEY).replace("8787", "8788")))
        assertEquals(3, cleared.reasons.size)
        // Installing and removing an inactive config leaves the web state alone.
        store.install(foyer)
        store.remove(foyer.configId)
        assertEquals(3, cleared.reasons.size)
        assertNull(store.load(foyer.configId))
        // Switching to another config clears; removing the active one clears and deactivates.
        store.install(foyer)
        store.activate(foyer.configId)
        assertEquals(4, cleared.reasons.size)
        store.remove(foyer.configId)
        assertEquals(5, cleared.reasons.size)
        assertNull(store.activeConfigId())
        store.activate(ID)
        store.clearAll()
        assertEquals(7, cleared.reasons.size)
        assertNull(restarted().activeConfigId())
        assertEquals(emptyList<LoadResult>(), restarted().listInstalled())
        assertEquals(emptyList<String>(), keysDir.list()!!.toList())
    }

    @Test
    fun unusableStoredConfigsAreBrokenAndOnlyAnUnavailableKeyStoreIsTransient() {
        val secrets = object : InMemorySecretStore() {
            var down = false
            override fun get(configId: String): KeySlot? =
                if (down) throw SecretStoreException("keystore locked") else super.get(configId)
        }
        val store = ConfigStore(filesDir, secrets, cleared)
        store.install(lobby)
        store.install(foyer)

        secrets.down = true
        val unavailable = store.load(ID) as LoadResult.Broken
        assertTrue(unavailable.transient)
        // A config without a key does not need the key store.
        ok(store.load(foyer.configId))

        secrets.down = false
        secrets.remove(ID)
        val missingKey = store.load(ID) as LoadResult.Broken
        assertFalse(missingKey.transient)

        // A file copied under another id is reported, not loaded as that id.
        val copyId = "00000000-0000-4000-8000-000000000000"
        File(filesDir, "configs/${foyer.configId}.json").copyTo(File(filesDir, "configs/$copyId.json"))
        assertEquals(LoadResult.Broken(copyId, "configId mismatch"), store.load(copyId))
        assertEquals(
            setOf(ID, copyId),
            store.listInstalled().filterIsInstance<LoadResult.Broken>().map { it.configId }.toSet(),
        )
        // A broken config cannot be activated.
        assertThrows(IllegalArgumentException::class.java) { store.activate(ID) }
        assertNull(store.activeConfigId())
    }

    private companion object {
        val LOBBY = File("stubs/lobby-key.mntdisplay.json").readText()
        const val ID = "ef898a8e-9e37-48db-b859-51031906a69d"
        const val LOBBY_KEY = "mntd_84sFTixfrZgxyo3Iwre47Y4tk6yjwPqMRr0wqniev-g"
        const val NEW_KEY = "mntd_Zq3wE1rT5yU7iO9pA2sD4fG6hJ8kL0zX1cV3bN5mQ7w"
    }
}
