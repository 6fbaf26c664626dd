package com.selbelia.mntdisplay.contract

import java.io.File

/** A parsed config document, edited in place by the test helpers. */
internal typealias Doc = MutableMap<String, Any?>

/** The lobby stub config (local preset, PIN 1234) and helpers that build variants of it. */
internal object Fixtures {
    const val BASE = """{
  "format": "selbelia.mnt-display.config",
  "schemaVersion": 1,
  "configId": "ef898a8e-9e37-48db-b859-51031906a69d",
  "revision": 1,
  "name": "Stub lobby (display key)",
  "screen": { "slug": "lobby", "name": "Lobby", "id": 1 },
  "issuer": { "installationId": "mnt-stub-local", "customerName": "Local stand-in", "product": "MNT", "productVersion": "1.1.0-stub" },
  "connection": { "preset": "local", "scheme": "http", "host": "127.0.0.1", "port": 8787 },
  "policy": { "allowLocalHttp": true },
  "setupPin": { "algorithm": "pbkdf2-hmac-sha256", "iterations": 100000, "salt": "6yiyCIUJatrEFc2HwpKgdg==",
    "hash": "UZ46AxU9l8+U3GUI3iMyJGTH0lsl/oLc0pzT6sAIWkY=", "length": 4 },
  "displayAuth": { "type": "mnt-display-key-v1", "keyId": "dk_2x925bgyit", "key": "mntd_84sFTixfrZgxyo3Iwre47Y4tk6yjwPqMRr0wqniev-g" },
  "generatedAt": "2025-06-01T12:00:00Z"
}"""

    /** [BASE] parsed, edited by [edit] and written back as JSON text. */
    @Suppress("UNCHECKED_CAST")
    fun variant(edit: Doc.() -> Unit = {}): String =
        CanonicalJson.canonicalizeValue((StrictJson.parse(BASE) as Doc).apply(edit))

    /** The config the validator makes of a variant; fails the test when it is rejected. */
    fun config(edit: Doc.() -> Unit = {}): DisplayConfig {
        val result = DisplayConfigValidator.validate(variant(edit))
        return result.config ?: throw AssertionError("expected a valid config, got ${result.errors}")
    }

    /** "CODE@field" per error, in the validator's order. */
    fun codes(result: ValidationResult): List<String> = result.errors.map { "${it.code}@${it.displayLabel}" }

    fun stub(fileName: String): ByteArray = File(System.getProperty("mnt.stub.dir") ?: "stubs", fileName).readBytes()
}

@Suppress("UNCHECKED_CAST")
internal fun Doc.o(member: String): Doc = this[member] as Doc

internal fun obj(vararg members: Pair<String, Any?>): Doc = linkedMapOf(*members)
