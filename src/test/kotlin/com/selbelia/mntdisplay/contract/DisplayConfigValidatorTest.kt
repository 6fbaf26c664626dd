/*
 * Table tests for DisplayConfigValidator. A test registers named cases with `case`; each case
 * edits a copy of the fixture through `variant(edit)` and lists the expected `CODE@path` strings.
 * `runCases` then validates them all and asserts one empty failure list, so a single run reports
 * every mismatching case at once. The other tests check byte-level intake and strict JSON, the
 * URLs derived for each connection preset, value normalisation and the canonical stored form.
 */
package com.selbelia.mntdisplay.contract

import com.selbelia.mntdisplay.contract.Fixtures.BASE
import com.selbelia.mntdisplay.contract.Fixtures.codes
import com.selbelia.mntdisplay.contract.Fixtures.config
import com.selbelia.mntdisplay.contract.Fixtures.variant
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DisplayConfigValidatorTest {

    /**
     * `edit` runs with the fixture document as receiver, so a case's lambda changes members in
     * place before validation.
     */
    private class Case(val name: String, val expected: List<String>, val options: ValidationOptions, val edit: Doc.() -> Unit)

    /**
     * JUnit builds a new instance for each test method, so each test starts with an empty list and
     * runs only its own cases.
     */
    private val cases = mutableListOf<Case>()

    private fun case(name: String, vararg expected: String, options: ValidationOptions = ValidationOptions(), edit: Doc.() -> Unit) {
        cases += Case(name, expected.toList(), options, edit)
    }

    /** Runs every case and reports all mismatches at once; an empty expectation means a valid config. */
    private fun runCases() {
        val failures = cases.mapNotNull { c ->
            val result = DisplayConfigValidator.validate(variant(c.edit), c.options)
            val got = codes(result)
            // Also fails a case whose result is inconsistent: `ok` must hold exactly when there
            // are no codes, and a config must be present exactly when `ok` holds.
            val consistent = result.ok == got.isEmpty() && (result.config != null) == result.ok
            // The code lists are compared as ordered lists, so the expected codes must be given in
            // the order the validator reports them.
            if (got == c.expected && consistent) null else "${c.name}: expected ${c.expected}, got $got (ok=${result.ok})"
        }
        assertEquals(emptyList<String>(), failures)
    }

    @Test
    fun memberChecksReportTheirCodes() {
        // The unedited fixture must validate with no codes; every other case is a single change
        // from it.
        case("base") {}
        // With every member cleared, the ten required members are reported in check order. Absent
        // optional members such as displayAuth, policy and requiredCapabilities add no code, and
        // with connection missing no http gate is reported.
        case(
            "empty object lists every required member",
            "MISSING_FIELD@format", "MISSING_FIELD@schemaVersion", "MISSING_FIELD@configId", "MISSING_FIELD@revision",
            "MISSING_FIELD@name", "MISSING_FIELD@screen", "MISSING_FIELD@issuer", "MISSING_FIELD@connection",
            "MISSING_FIELD@setupPin", "MISSING_FIELD@generatedAt",
        ) { clear() }
        // Validation goes on after the first error, and the codes follow check order rather than
        // the order of the edits.
        case("all errors in check order", "MISSING_FIELD@name", "INVALID_SLUG@screen.slug", "INVALID_PORT@connection.port") {
            remove("name"); o("screen")["slug"] = "-lobby"; o("connection")["port"] = 0L
        }
        case("format", "FORMAT_MISMATCH@format") { this["format"] = "selbelia.mnt-display.config.v2" }
        // 4294967297 is 2^32 + 1, which a 32-bit truncation would read as 1; the validator must
        // reject it instead.
        case("schemaVersion wrapping to 1", "SCHEMA_VERSION_UNSUPPORTED@schemaVersion") { this["schemaVersion"] = 4294967297L }
        case("uppercase configId", "INVALID_CONFIG_ID@configId") { this["configId"] = "EF898A8E-9E37-48DB-B859-51031906A69D" }
        case("revision 0", "INVALID_REVISION@revision") { this["revision"] = 0L }
        // 2147483648 is one past Int.MAX_VALUE.
        case("revision above Int", "INVALID_REVISION@revision") { this["revision"] = 2147483648L }
        case("blank name", "INVALID_FIELD@name") { this["name"] = " \t " }
        case("name of 81", "INVALID_FIELD@name") { this["name"] = "x".repeat(81) }
        // U+0085 is a C1 control character, rejected even inside an otherwise plain name.
        case("C1 control in name", "INVALID_FIELD@name") { this["name"] = "Lob\u0085by" }
        // Trim.ascii keeps U+00A0, so this name is not blank to the trimmer, yet it has nothing
        // visible and is rejected.
        case("invisible name", "INVALID_FIELD@name") { this["name"] = "\u00a0\u200b" }
        case("slug", "INVALID_SLUG@screen.slug") { o("screen")["slug"] = "Lobby" }
        case("empty screen name", "INVALID_FIELD@screen.name") { o("screen")["name"] = "" }
        case("issuer not an object", "INVALID_FIELD@issuer") { this["issuer"] = "MNT" }
        case("installationId", "INVALID_FIELD@issuer.installationId") { o("issuer")["installationId"] = "mnt stub" }
        case("product", "INVALID_FIELD@issuer.product") { o("issuer")["product"] = "mnt" }
        case("setupPin not an object", "INVALID_PIN_VERIFIER@setupPin") { this["setupPin"] = "1234" }
        case("algorithm", "INVALID_PIN_VERIFIER@setupPin.algorithm") { o("setupPin")["algorithm"] = "pbkdf2-hmac-sha1" }
        // 49 999 iterations falls below the accepted minimum.
        case("iterations", "INVALID_PIN_VERIFIER@setupPin.iterations") { o("setupPin")["iterations"] = 49999L }
        case("short salt", "INVALID_PIN_VERIFIER@setupPin.salt") {
            o("setupPin")["salt"] = Base64.getEncoder().encodeToString(ByteArray(15))
        }
        // Without its trailing `=` padding the salt is rejected, so the salt must be padded
        // Base64.
        case("unpadded salt", "INVALID_PIN_VERIFIER@setupPin.salt") { o("setupPin")["salt"] = "6yiyCIUJatrEFc2HwpKgdg" }
        case("short hash", "INVALID_PIN_VERIFIER@setupPin.hash") {
            o("setupPin")["hash"] = Base64.getEncoder().encodeToString(ByteArray(31))
        }
        case("pin length", "INVALID_PIN_VERIFIER@setupPin.length") { o("setupPin")["length"] = 6L }
        case("displayAuth not an object", "INVALID_DISPLAY_KEY@displayAuth") { this["displayAuth"] = "key" }
        case("auth type", "INVALID_DISPLAY_KEY@displayAuth.type") { o("displayAuth")["type"] = "mnt-display-key-v2" }
        case("keyId", "INVALID_DISPLAY_KEY@displayAuth.keyId") { o("displayAuth")["keyId"] = "dk_2X925BGYIT" }
        // Forty-two characters after the `mntd_` prefix are rejected.
        case("key of 42", "INVALID_DISPLAY_KEY@displayAuth.key") { o("displayAuth")["key"] = "mntd_" + "A".repeat(42) }
        // Only the zero offset form is accepted, so a +01:00 offset fails.
        case("expiresAt with offset", "INVALID_FIELD@displayAuth.expiresAt") {
            o("displayAuth")["expiresAt"] = "2030-01-01T00:00:00+01:00"
        }
        // A well-formed unknown capability gives UNSUPPORTED_CAPABILITY, while a malformed one
        // (uppercase `Sse`) gives INVALID_FIELD.
        case("known capabilities") { this["requiredCapabilities"] = listOf("display.session.v1", "sse") }
        case("unknown capability", "UNSUPPORTED_CAPABILITY@requiredCapabilities") {
            this["requiredCapabilities"] = listOf("sse", "teleport.v9")
        }
        case("malformed capability", "INVALID_FIELD@requiredCapabilities") { this["requiredCapabilities"] = listOf("Sse") }
        // A space in place of `T` between date and time is rejected.
        case("generatedAt", "INVALID_FIELD@generatedAt") { this["generatedAt"] = "2025-06-01 12:00:00Z" }
        runCases()
    }

    @Test
    fun connectionAndPolicyGates() {
        val http = "http://127.0.0.1"
        case("connection not an object", "INVALID_FIELD@connection") { this["connection"] = http }
        case("preset is case-sensitive", "INVALID_PRESET@connection.preset") { o("connection")["preset"] = "LOCAL" }
        case("preset absent", "MISSING_FIELD@connection.preset") { o("connection").remove("preset") }
        // `origin` belongs to the custom preset, so it is rejected as a member of a local
        // connection.
        case("member of another preset", "INVALID_FIELD@connection.origin") { o("connection")["origin"] = http }
        case("scheme is not lowercased", "INVALID_FIELD@connection.scheme") { o("connection")["scheme"] = "HTTP" }
        // An octet with a leading zero is not the canonical dotted form.
        case("non-canonical IPv4", "INVALID_HOST@connection.host") { o("connection")["host"] = "127.0.0.01" }
        case("port", "INVALID_PORT@connection.port") { o("connection")["port"] = 65536L }
        // With no policy, local http is not allowed, so the fixture's own http connection fails.
        case("policy absent", "LOCAL_HTTP_DISABLED@connection.scheme") { remove("policy") }
        // Plain http to a public host is refused whatever the policy says.
        case("http to a public host", "EXTERNAL_HTTP_FORBIDDEN@connection.host") { o("connection")["host"] = "mnt.example.com" }
        case("both http gates", "LOCAL_HTTP_DISABLED@connection.scheme", "EXTERNAL_HTTP_FORBIDDEN@connection.host") {
            remove("policy"); o("connection")["host"] = "mnt.example.com"
        }
        // Errors inside the list carry the index of the bad entry in their path.
        case("resource origin with a path", "INVALID_FIELD@policy.allowedResourceOrigins[1]") {
            o("policy")["allowedResourceOrigins"] = listOf("https://cdn.example.com", "https://cdn.example.com/x")
        }
        case("http resource origin under https", "INVALID_FIELD@policy.allowedResourceOrigins[0]") {
            o("connection")["scheme"] = "https"; o("policy")["allowedResourceOrigins"] = listOf("http://192.168.1.20")
        }
        // Thirty-three origins (0..32) is over the limit, which is reported at the list itself
        // rather than at an index.
        case("33 resource origins", "INVALID_FIELD@policy.allowedResourceOrigins") {
            o("policy")["allowedResourceOrigins"] = (0..32).map { "https://h$it.example.com" }
        }
        case("hosted subdomain", "INVALID_FIELD@connection.subdomain") {
            this["connection"] = obj("preset" to "hosted", "subdomain" to "-acme")
        }
        case("hosted with a cloudlink member", "INVALID_FIELD@connection.siteId") {
            this["connection"] = obj("preset" to "hosted", "subdomain" to "acme", "siteId" to "acme")
        }
        case("cloudlink siteId absent", "MISSING_FIELD@connection.siteId") { this["connection"] = obj("preset" to "cloudlink") }
        // The override replaces the built-in cloudlink template; an http template makes the preset
        // unavailable.
        case(
            "cloudlink template not https", "CLOUDLINK_UNAVAILABLE@connection.preset",
            options = ValidationOptions(cloudLinkTemplateOverride = "http://{siteId}.example.net/mnt"),
        ) { this["connection"] = obj("preset" to "cloudlink", "siteId" to "site-1") }
        case("custom not allowed", "CUSTOM_PRESET_DISABLED@connection.preset") {
            this["connection"] = obj("preset" to "custom", "origin" to "https://mnt.example.com")
        }
        // A disabled custom preset does not stop the origin check, so both codes are reported.
        case("custom not allowed, origin still checked", "CUSTOM_PRESET_DISABLED@connection.preset", "INVALID_ORIGIN@connection.origin") {
            this["connection"] = obj("preset" to "custom", "origin" to "ftp://mnt.example.com")
        }
        case("custom origin with a path", "INVALID_ORIGIN@connection.origin") {
            o("policy")["allowCustomPreset"] = true
            this["connection"] = obj("preset" to "custom", "origin" to "https://mnt.example.com/mnt")
        }
        case("custom http to a public host", "EXTERNAL_HTTP_FORBIDDEN@connection.origin") {
            o("policy")["allowCustomPreset"] = true
            this["connection"] = obj("preset" to "custom", "origin" to "http://mnt.example.com")
        }
        // The policy is replaced by one holding only `allowCustomPreset`, so local http is off
        // even for a private address.
        case("custom local http not allowed", "LOCAL_HTTP_DISABLED@connection.origin") {
            this["policy"] = obj("allowCustomPreset" to true)
            this["connection"] = obj("preset" to "custom", "origin" to "http://192.168.1.5")
        }
        runCases()
    }

    @Test
    fun explicitNullDiffersFromAbsent() {
        case("required member null reads as absent", "MISSING_FIELD@name") { this["name"] = JsonNull }
        case("displayAuth absent: anonymous screen") { remove("displayAuth") }
        case("displayAuth null", "INVALID_FIELD@displayAuth") { this["displayAuth"] = JsonNull }
        case("expiresAt null: no expiry") { o("displayAuth")["expiresAt"] = JsonNull }
        case("screen.id absent") { o("screen").remove("id") }
        case("screen.id null", "INVALID_FIELD@screen.id") { o("screen")["id"] = JsonNull }
        case("customerName absent") { o("issuer").remove("customerName") }
        case("customerName null", "INVALID_FIELD@issuer.customerName") { o("issuer")["customerName"] = JsonNull }
        // A null policy is reported as invalid and then treated as no policy, so the local http
        // gate also fires.
        case("policy null", "INVALID_FIELD@policy", "LOCAL_HTTP_DISABLED@connection.scheme") { this["policy"] = JsonNull }
        case("policy flag null", "INVALID_FIELD@policy.allowLocalHttp", "LOCAL_HTTP_DISABLED@connection.scheme") {
            o("policy")["allowLocalHttp"] = JsonNull
        }
        case("requiredCapabilities null", "INVALID_FIELD@requiredCapabilities") { this["requiredCapabilities"] = JsonNull }
        runCases()
    }

    @Test
    fun bytesAndStrictJson() {
        // The UTF-8 byte order mark, which a single leading copy of is accepted and skipped.
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        val base = variant().toByteArray()
        // A 0xC3 lead byte followed by a byte that is not a continuation byte is invalid UTF-8.
        val badUtf8 = byteArrayOf(0xC3.toByte(), 0x28)
        fun bytes(b: ByteArray) = codes(DisplayConfigValidator.validateBytes(b))
        // Drops the closing brace and appends a member `zz` with the given JSON text, so each
        // value is tested inside an otherwise valid document.
        fun withMember(json: String) = codes(DisplayConfigValidator.validate(variant().dropLast(1) + ",\"zz\":$json}"))
        val none = emptyList<String>()
        val notJson = listOf("NOT_JSON@null")

        assertEquals(none, bytes(bom + base))
        assertEquals(none, codes(DisplayConfigValidator.validate("\uFEFF" + BASE)))
        // A double BOM, bad UTF-8, a BOM alone, a truncated object and an array root all give
        // NOT_JSON with no path; the assertion message shows the bytes as ISO-8859-1 text.
        for (bad in listOf(bom + bom + base, bom + badUtf8, badUtf8, bom, "{".toByteArray(), "[{}]".toByteArray())) {
            assertEquals(String(bad, Charsets.ISO_8859_1), notJson, bytes(bad))
        }
        // Spaces pad the document to exactly 65 536 bytes, which is accepted; one more byte gives
        // FILE_TOO_LARGE, so the limit is inclusive.
        val padded = base + ByteArray(65536 - base.size) { ' '.code.toByte() }
        assertEquals(none, bytes(padded))
        assertEquals(listOf("FILE_TOO_LARGE@null"), bytes(padded + ' '.code.toByte()))

        // Depth limit 32 (the root object counts), safe-integer range, and the strict grammar.
        assertEquals(none, withMember("[".repeat(31) + "]".repeat(31)))
        // -(2^53 - 1) is accepted, while 2^53 below is rejected.
        assertEquals(none, withMember("-9007199254740991"))
        // The rejected texts are: a depth overflow, an integer past the safe range, an exponent
        // overflow, a leading zero, a trailing comma, an unknown escape, a raw tab in a string and
        // a comment.
        for (bad in listOf("[".repeat(32) + "]".repeat(32), "9007199254740992", "1e400", "01", "[1,]", "\"\\x\"", "\"a\tb\"", "1 /* c */")) {
            assertEquals(bad, notJson, withMember(bad))
        }
        // A duplicate member name makes the whole text NOT_JSON.
        assertEquals(notJson, codes(DisplayConfigValidator.validate(variant().dropLast(1) + ",\"name\":\"x\"}")))
    }

    @Test
    fun derivesUrlsForEachPreset() {
        // The template carries a port and a trailing slash; the derived base URL must not get a
        // double slash.
        val template = ValidationOptions(cloudLinkTemplateOverride = "https://mnt-{siteId}.example.net:8443/mnt/")
        val rows = mutableListOf<Triple<String, ValidationOptions, Doc.() -> Unit>>()
        // Each row gives the expected origin; the base, display and session URLs are all built
        // from it below.
        fun row(origin: String, options: ValidationOptions = ValidationOptions(), edit: Doc.() -> Unit) {
            rows += Triple(origin, options, edit)
        }
        row("http://127.0.0.1:8787") {}
        // The host is trimmed and lowercased, and the default https port 443 is dropped.
        row("https://mnt.example.com") {
            this["connection"] = obj("preset" to "local", "scheme" to "https", "host" to " MNT.Example.com ", "port" to 443L)
        }
        // The IPv6 host is compressed to `fe80::1` and bracketed, and port 80 is dropped as the
        // http default.
        row("http://[fe80::1]") { o("connection")["host"] = "FE80:0:0:0:0:0:0:0001"; o("connection")["port"] = 80L }
        // A hosted subdomain is trimmed and lowercased into the fixed hosted domain.
        row("https://acme.display-host.example") { this["connection"] = obj("preset" to "hosted", "subdomain" to " Acme ") }
        row("https://site-1.cloudlink.example") { this["connection"] = obj("preset" to "cloudlink", "siteId" to "Site-1") }
        row("https://mnt-site-1.example.net:8443", template) { this["connection"] = obj("preset" to "cloudlink", "siteId" to "site-1") }
        row("https://display.example.com") {
            o("policy")["allowCustomPreset"] = true
            // For a custom origin the scheme and host are lowercased, and the default port is
            // dropped.
            this["connection"] = obj("preset" to "custom", "origin" to "HTTPS://Display.Example.com:443")
        }
        row("http://[fd00::1]:8080") {
            o("policy")["allowCustomPreset"] = true
            // `FD00:0::1` is compressed and lowercased to `fd00::1`, while the non-default port
            // 8080 is kept.
            this["connection"] = obj("preset" to "custom", "origin" to "http://[FD00:0::1]:8080")
        }
        for ((origin, options, edit) in rows) {
            val result = DisplayConfigValidator.validate(variant(edit), options)
            // The display URL ends in the fixture's `lobby` slug, and `isLocalHttp` holds exactly
            // for the http origins.
            val expected = DerivedUrls(
                baseUrl = "$origin/mnt",
                baseOrigin = origin,
                displayUrl = "$origin/mnt/fullscreen-display-lobby",
                sessionUrl = "$origin/mnt/api/display/v1/session",
                isLocalHttp = origin.startsWith("http://"),
            )
            // The message shows the codes, so a rejected row explains itself instead of only
            // showing a null config.
            assertEquals("${codes(result)}", expected, result.config?.derived)
        }
    }

    @Test
    fun acceptedValuesAreNormalised() {
        val config = config {
            this["name"] = " Lobby\t"
            // The first two entries normalise to the same origin and appear once; `:80` is dropped
            // as the http default.
            o("policy")["allowedResourceOrigins"] =
                listOf("https://CDN.example.com:443", " https://cdn.example.com ", "http://192.168.1.20:80")
        }
        assertEquals("Lobby", config.name)
        assertEquals(listOf("https://cdn.example.com", "http://192.168.1.20"), config.policy.allowedResourceOrigins)
    }

    @Test
    fun canonicalJson() {
        // Members are sorted by name in code-unit order (`B` before `a`, `é` last), and numbers
        // take their shortest form (-0.0 becomes 0, 1E21 becomes 1e+21, 1e-6 becomes 0.000001).
        // `\/` becomes `/`, U+0001 stays escaped, and é is written literally.
        assertEquals(
            """{"B":null,"a":"x/\u0001\n\"é","b":[1,2.5,0,1e+21,1.5e-7,0.000001,100,-0.5,-3],"é":true}""",
            CanonicalJson.canonicalize(
                """{ "b" : [1, 2.50, -0.0, 1E21, 1.5e-7, 1e-6, 100.0, -5e-1, -3], "é": true, "a": "x\/\u0001\n\"\u00e9", "B": null }""",
            ),
        )
        // The stored form ignores member order and layout, keeps unknown members, and validates to itself.
        val pretty = DisplayConfigValidator.validate(BASE).config!!
        // Rebuilds the fixture with its members reversed and a different layout; it must
        // canonicalize to the same text.
        val reordered = (StrictJson.parse(BASE) as Map<*, *>).entries.reversed()
            .joinToString(",\n", "{", "}") { (k, v) -> "\"$k\" : ${CanonicalJson.canonicalizeValue(v)}" }
        assertEquals(pretty.canonicalJson, DisplayConfigValidator.validate(reordered).config!!.canonicalJson)
        // The canonical form validates to itself, with the same derived URLs, so a stored config
        // reads back unchanged.
        val stored = DisplayConfigValidator.validate(pretty.canonicalJson).config!!
        assertEquals(pretty.canonicalJson, stored.canonicalJson)
        assertEquals(pretty.derived, stored.derived)
        // Unknown members are kept in the canonical form.
        assertTrue(config { this["x-extra"] = listOf(1L) }.canonicalJson.contains(""""x-extra":[1]"""))
    }
}
