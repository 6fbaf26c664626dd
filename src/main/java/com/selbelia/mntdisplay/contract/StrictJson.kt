package com.selbelia.mntdisplay.contract

/**
 * Strict RFC 8259 parser for exactly one JSON document. Objects become insertion-ordered
 * [LinkedHashMap]s, arrays [List]s, integers [Long], other numbers [Double] and `null` [JsonNull].
 *
 * Everything outside the grammar throws [JsonParseException]: duplicate member names, trailing
 * text, comments, trailing commas, leading zeros, unknown escapes and raw control characters in
 * strings. So do integers beyond +/-[ContractConstants.MAX_SAFE_INTEGER], numbers beyond the
 * double range, and nesting deeper than [ContractConstants.MAX_JSON_DEPTH].
 */
object StrictJson {

    fun parse(text: String): Any = Parser(text).parseDocument()

    private class Parser(private val text: String) {
        private var pos = 0

        fun parseDocument(): Any {
            skipWhitespace()
            val value = parseValue(0)
            skipWhitespace()
            if (pos < text.length) fail("unexpected text after the document")
            return value
        }

        /** [depth] is the number of arrays and objects enclosing the value. */
        private fun parseValue(depth: Int): Any {
            if (pos >= text.length) fail("unexpected end of input")
            return when (val c = text[pos]) {
                '{' -> parseObject(depth + 1)
                '[' -> parseArray(depth + 1)
                '"' -> parseString()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", JsonNull)
                else -> if (c == '-' || c in '0'..'9') parseNumber() else fail("unexpected character '$c'")
            }
        }

        private fun parseObject(depth: Int): Map<String, Any?> {
            checkDepth(depth)
            pos++ // '{'
            val map = LinkedHashMap<String, Any?>()
            skipWhitespace()
            if (peek() == '}') {
                pos++
                return map
            }
            while (true) {
                skipWhitespace()
                if (peek() != '"') fail("expected a member name")
                val memberStart = pos
                val name = parseString()
                if (map.containsKey(name)) fail("duplicate member name \"$name\"", memberStart)
                skipWhitespace()
                expect(':')
                skipWhitespace()
                map[name] = parseValue(depth)
                skipWhitespace()
                // After a ',' the loop demands another member, so a trailing comma fails.
                when (peek()) {
                    ',' -> pos++
                    '}' -> {
                        pos++
                        return map
                    }
                    else -> fail("expected ',' or '}'")
                }
            }
        }

        private fun parseArray(depth: Int): List<Any?> {
            checkDepth(depth)
            pos++ // '['
            val list = ArrayList<Any?>()
            skipWhitespace()
            if (peek() == ']') {
                pos++
                return list
            }
            while (true) {
                skipWhitespace()
                list.add(parseValue(depth))
                skipWhitespace()
                when (peek()) {
                    ',' -> pos++
                    ']' -> {
                        pos++
                        return list
                    }
                    else -> fail("expected ',' or ']'")
                }
            }
        }

        private fun parseString(): String {
            pos++ // opening '"'
            val sb = StringBuilder()
            while (true) {
                if (pos >= text.length) fail("unterminated string")
                val c = text[pos]
                when {
                    c == '"' -> {
                        pos++
                        return sb.toString()
                    }
                    c == '\\' -> {
                        if (pos + 1 >= text.length) fail("unterminated string")
                        when (text[pos + 1]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000c')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                if (pos + 6 > text.length) fail("bad \\u escape")
                                val hex = text.substring(pos + 2, pos + 6)
                                if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                                    fail("bad \\u escape")
                                }
                                sb.append(hex.toInt(16).toChar())
                                pos += 4
                            }
                            else -> fail("bad escape")
                        }
                        pos += 2
                    }
                    c < ' ' -> fail("raw control character in a string")
                    else -> {
                        sb.append(c)
                        pos++
                    }
                }
            }
        }

        private fun parseNumber(): Any {
            val start = pos
            if (peek() == '-') pos++
            // int = zero / digit1-9 *DIGIT, so "01" and "-01" stop after the zero and then fail as
            // trailing text or a missing separator.
            when (peek()) {
                '0' -> pos++
                in '1'..'9' -> skipDigits()
                else -> fail("bad number", start)
            }
            var integer = true
            if (peek() == '.') {
                integer = false
                pos++
                if (peek() !in '0'..'9') fail("bad number", start)
                skipDigits()
            }
            if (peek() == 'e' || peek() == 'E') {
                integer = false
                pos++
                if (peek() == '+' || peek() == '-') pos++
                if (peek() !in '0'..'9') fail("bad number", start)
                skipDigits()
            }
            val literal = text.substring(start, pos)
            if (integer) {
                // Too many digits for a Long is out of range as well.
                val value = literal.toLongOrNull()
                if (value == null || value > ContractConstants.MAX_SAFE_INTEGER ||
                    value < -ContractConstants.MAX_SAFE_INTEGER
                ) {
                    fail("integer out of range", start)
                }
                return value
            }
            val value = literal.toDouble()
            if (value.isInfinite()) fail("number out of range", start)
            return value
        }

        private fun literal(word: String, value: Any): Any {
            if (!text.startsWith(word, pos)) fail("unexpected character '${text[pos]}'")
            pos += word.length
            return value
        }

        private fun checkDepth(depth: Int) {
            if (depth > ContractConstants.MAX_JSON_DEPTH) {
                fail("nesting deeper than ${ContractConstants.MAX_JSON_DEPTH}")
            }
        }

        /** RFC 8259 whitespace only: space, tab, LF and CR. Comments are not skipped. */
        private fun skipWhitespace() {
            while (pos < text.length) {
                when (text[pos]) {
                    ' ', '\t', '\n', '\r' -> pos++
                    else -> return
                }
            }
        }

        private fun skipDigits() {
            while (peek() in '0'..'9') pos++
        }

        /** The current character, or NUL at the end (NUL matches no token). */
        private fun peek(): Char = if (pos < text.length) text[pos] else '\u0000'

        private fun expect(c: Char) {
            if (peek() != c) fail("expected '$c'")
            pos++
        }

        private fun fail(message: String, at: Int = pos): Nothing =
            throw JsonParseException("$message at offset $at")
    }
}
