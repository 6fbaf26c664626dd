/*
 * Serializes parsed JSON values to a single canonical text form: object keys are sorted, no
 * whitespace is added, and numbers follow JavaScript's number-to-string rules. Text input goes
 * through StrictJson.parse first, then the same recursive writer as already-parsed values. The
 * writer walks Maps, Lists and arrays depth-first, appending to one shared StringBuilder. Strings
 * go through an escaper, and doubles and floats go through a formatter that picks plain or
 * exponential notation.
 */
package com.selbelia.mntdisplay.contract

import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.floor

/** Canonical JSON helper: sorted object keys, compact separators, number formatting. */
object CanonicalJson {
    /** Canonicalize a JSON string. */
    fun canonicalize(jsonText: String): String = canonicalizeValue(StrictJson.parse(jsonText))

    /** Canonicalize an already-parsed JSON value. */
    fun canonicalizeValue(value: Any?): String {
        // One builder is shared across the whole recursion, so nested values append in document
        // order.
        val sb = StringBuilder()
        write(value, sb)
        return sb.toString()
    }

    private fun write(value: Any?, sb: StringBuilder) {
        when (value) {
            // Both a Kotlin null and the JsonNull marker print as the JSON literal null.
            null, JsonNull -> sb.append("null")
            is Boolean -> sb.append(if (value) "true" else "false")
            is String -> writeString(value, sb)
            // Integers print as-is; doubles and floats go through JS-style number formatting.
            is Long, is Int, is Short, is Byte -> sb.append(value.toString())
            is Double -> sb.append(numberToString(value))
            is Float -> sb.append(numberToString(value.toDouble()))
            is Number -> sb.append(value.toString())
            is Map<*, *> -> {
                sb.append('{')
                // Keys are stringified and then sorted by String.compareTo, which orders by UTF-16
                // code units, so the output does not depend on the map's own iteration order.
                val keys = value.keys.map { it.toString() }.sorted()
                keys.forEachIndexed { i, k ->
                    if (i > 0) sb.append(',')
                    writeString(k, sb)
                    sb.append(':')
                    // The value is looked up again with the stringified key and written
                    // recursively, so nested objects are also sorted.
                    write(value[k], sb)
                }
                sb.append('}')
            }
            is List<*> -> {
                sb.append('[')
                // Element order is kept as given, and only object keys are reordered.
                value.forEachIndexed { i, v ->
                    if (i > 0) sb.append(',')
                    write(v, sb)
                }
                sb.append(']')
            }
            is Array<*> -> write(value.toList(), sb)
            else -> throw IllegalArgumentException("unsupported JSON value type: ${value::class.java.name}")
        }
    }

    private fun writeString(s: String, sb: StringBuilder) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000c' -> sb.append("\\f")
                else ->
                    if (c.code < 0x20) {
                        sb.append("\\u").append("0123456789abcdef"[(c.code shr 12) and 0xf])
                            .append("0123456789abcdef"[(c.code shr 8) and 0xf])
                            .append("0123456789abcdef"[(c.code shr 4) and 0xf])
                            .append("0123456789abcdef"[c.code and 0xf])
                    } else {
                        // Every other character, including non-ASCII, is copied unescaped.
                        sb.append(c)
                    }
            }
        }
        sb.append('"')
    }

    /**
     * Format a double in the style of JS Number.prototype.toString. Non-finite values become "null".
     */
    private fun numberToString(d: Double): String {
        // NaN and infinities have no JSON form, so they serialize as null, just like
        // JSON.stringify.
        if (d.isNaN() || d.isInfinite()) return "null"
        // This also catches -0.0, because -0.0 == 0.0, so negative zero prints as "0".
        if (d == 0.0) return "0"
        val negative = d < 0
        val a = abs(d)
        if (d == floor(d) && a < 1e21) {
            // Whole values below 1e21 print as full integers with no ".0", for example 1e20 prints
            // as "100000000000000000000".
            return BigDecimal(d).toBigInteger().toString()
        }
        // Digits come from Double.toString, and stripTrailingZeros then drops the ".0" that Java
        // adds.
        val shortest = d.toString() // round-trip digits, e.g. "1.5E-7", "1.0E21", "-3.14"
        val dec = BigDecimal(shortest).stripTrailingZeros()
        // Same cutoffs as JS: plain notation only when 1e-6 <= |d| < 1e21, otherwise exponential.
        if (a >= 1e-6 && a < 1e21) {
            // Non-exponential: plain decimal notation.
            return dec.toPlainString()
        }
        // The sign is left off here and put back separately below.
        val digits = dec.unscaledValue().abs().toString()
        // Decimal exponent of the first significant digit.
        val iExp = digits.length - 1 - dec.scale()
        val sign = if (negative) "-" else ""
        // Exponential: d[.ddd]e±X
        val mantissa = if (digits.length == 1) digits else digits.substring(0, 1) + "." + digits.substring(1)
        val expSign = if (iExp >= 0) "+" else "-"
        return sign + mantissa + "e" + expSign + abs(iExp)
    }
}
