package com.selbelia.mntdisplay.core

import com.selbelia.mntdisplay.contract.CanonicalJson
import com.selbelia.mntdisplay.contract.JsonNull
import com.selbelia.mntdisplay.contract.StrictJson

/**
 * Thin JSON helpers over [StrictJson] and [CanonicalJson]: parsing to a plain Map
 * tree, serialisation, and typed getters that tolerate absent or mistyped fields.
 *
 * [long] accepts [Long], [Int] or [Double] so callers are agnostic to which numeric
 * type produced the value.
 */
object Json {

    /**
     * Parse to a plain Map tree, or null on invalid JSON / non-object root.
     */
    fun parseObject(text: String): Map<String, Any?>? =
        try {
            // A valid root that is an array or scalar fails the safe cast and yields null, not an
            // exception.
            @Suppress("UNCHECKED_CAST")
            (StrictJson.parse(text) as? Map<String, Any?>)
        } catch (_: IllegalArgumentException) {
            // Only IllegalArgumentException is treated as invalid JSON here. Any other exception
            // propagates.
            null
        }

    /**
     * Serialise a [Map]/[List]/scalar tree to a JSON string. Delegates to
     * [CanonicalJson].
     */
    fun write(value: Any?): String = CanonicalJson.canonicalizeValue(value)

    /** typed getter: string field, or null if absent / wrong type. */
    fun string(map: Map<String, Any?>?, key: String): String? = map?.get(key) as? String

    /** typed getter: whole number as [Long], or null if absent / wrong type. */
    fun long(map: Map<String, Any?>?, key: String): Long? = when (val v = map?.get(key)) {
        is Long -> v
        is Int -> v.toLong()
        is Double -> v.toLong()
        else -> null
    }

    /** typed getter: boolean field, or null if absent / wrong type. */
    fun bool(map: Map<String, Any?>?, key: String): Boolean? = map?.get(key) as? Boolean

    /** typed getter: nested object, or null if absent / JSON-null / wrong type. */
    @Suppress("UNCHECKED_CAST")
    fun obj(map: Map<String, Any?>?, key: String): Map<String, Any?>? {
        val v = map?.get(key) ?: return null
        // JSON null arrives as the JsonNull object, not Kotlin null, so the elvis above does not
        // catch it.
        if (v === JsonNull) return null
        return v as? Map<String, Any?>
    }

    /** Deep mutable copy (recursive map+list) so a caller can set synthetic fields. */
    @Suppress("UNCHECKED_CAST")
    fun mutableCopy(value: Any?): Any? = when (value) {
        is Map<*, *> -> LinkedHashMap<String, Any?>().apply {
            // LinkedHashMap keeps the source map's iteration order in the copy.
            for ((k, v) in value) {
                // Keys are stringified. Two keys with the same toString collapse to the later
                // value.
                this[k.toString()] = mutableCopy(v)
            }
        }
        is List<*> -> ArrayList<Any?>().apply {
            // Scalars are returned as is. Only maps and lists are copied.
            for (item in value) this.add(mutableCopy(item))
        }
        else -> value
    }
}
