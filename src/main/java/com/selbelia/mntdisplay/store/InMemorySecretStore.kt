/*
 * Keeps each configuration's KeySlot in an instance-owned LinkedHashMap. Put replaces any slot
 * under the same configId, and get, remove and clear act only on that map, so nothing outlives the
 * object.
 */
package com.selbelia.mntdisplay.store

/**
 * In-memory [SecretStore]. Secrets vanish on process exit.
 */
open class InMemorySecretStore : SecretStore {

    protected val map: LinkedHashMap<String, KeySlot> = LinkedHashMap()

    override val mode: String = "in-memory"

    override fun get(configId: String): KeySlot? = map[configId]

    override fun put(configId: String, slot: KeySlot) {
        map[configId] = slot
    }

    override fun remove(configId: String) {
        map.remove(configId)
    }

    override fun clear() {
        map.clear()
    }

    /** Which `configId/keyId` slots are present. */
    fun entryNames(): Set<String> =
        map.flatMap { (configId, slot) -> slot.entries().map { "$configId/${it.keyId}" } }.toSet()
}
