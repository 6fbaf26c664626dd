package com.selbelia.mntdisplay.store

import com.selbelia.mntdisplay.core.Json

/**
 * The secrets for one configuration: the [current] key, plus the optional [previous] key.
 */
data class KeySlot(val current: KeyEntry, val previous: KeyEntry? = null) {

    /** Every populated key. */
    fun entries(): List<KeyEntry> = listOfNotNull(current, previous)

    /**
     * The key for [keyId]/[revision]. When no entry carries that exact pair, fall back to an entry
     * with the same [keyId] that has no revision.
     */
    fun resolve(keyId: String, revision: Int?): KeyEntry? =
        entries().firstOrNull { it.keyId == keyId && it.revision == revision }
            ?: entries().firstOrNull { it.keyId == keyId && it.revision == null }

    /**
     * An absent previous key is written as an explicit null. Field order is fixed by the linked
     * maps.
     */
    fun encode(): String = Json.write(
        linkedMapOf(
            "current" to encodeEntry(current),
            "previous" to previous?.let { encodeEntry(it) },
        ),
    )

    override fun toString(): String = "KeySlot(current=$current, previous=$previous)"

    companion object {
        private fun encodeEntry(entry: KeyEntry): Map<String, Any?> = linkedMapOf(
            "keyId" to entry.keyId,
            "revision" to entry.revision,
            "key" to entry.key,
        )

        private fun decodeEntry(map: Map<String, Any?>?): KeyEntry? {
            val keyId = Json.string(map, "keyId") ?: return null
            val key = Json.string(map, "key") ?: return null
            // The revision is read as a long and narrowed to Int, so values outside Int range
            // wrap. A missing revision stays null.
            return KeyEntry(keyId, Json.long(map, "revision")?.toInt(), key)
        }

        fun decode(text: String?): KeySlot? {
            if (text == null) return null
            val root = Json.parseObject(text) ?: return null
            // A missing or malformed current entry makes the whole slot undecodable. A bad
            // previous entry only becomes null.
            val current = decodeEntry(Json.obj(root, "current")) ?: return null
            return KeySlot(current, decodeEntry(Json.obj(root, "previous")))
        }
    }
}
