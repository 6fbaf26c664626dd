/*
 * Checks a display-config document in stages. validateBytes enforces the byte limit and strict
 * UTF-8 decoding. validateInternal then parses strict JSON and walks each member, recording
 * problems in one per-call Errors collector instead of stopping at the first. Policy flags are
 * read before the connection because they decide whether local http and the custom preset are
 * allowed. Resource origins are read after the connection because http entries depend on the base
 * scheme. Canonical URLs are derived and a DisplayConfig is built only when no error was recorded
 * and both the connection and setupPin parsed; validate turns any thrown exception into a single
 * error result.
 */
package com.selbelia.mntdisplay.contract

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Base64

/**
 * Validates a candidate display-config document: strict JSON parse, per-member type/range/charset checks,
 * preset membership, policy enforcement, and URL derivation.
 */
public object DisplayConfigValidator {

    /**
     * Hex digits must be lowercase, so a UUID written with uppercase letters is reported as
     * INVALID_CONFIG_ID rather than normalized.
     */
    private val CONFIG_ID = Regex("""^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$""")
    /**
     * Accepts 1 to 100 characters: a leading letter or digit, then up to 99 letters, digits or
     * hyphens. A leading hyphen is rejected; a trailing one is not.
     */
    private val SLUG = Regex("""^[a-z0-9][a-z0-9-]{0,99}$""")
    private val INSTALLATION_ID = Regex("""^[A-Za-z0-9._-]{1,64}$""")
    private val CAPABILITY = Regex("""^[a-z][a-z0-9.-]{1,63}$""")
    /**
     * Checks the shape and per-field ranges but not calendar validity: a February 31 matches
     * because the day only needs 01..31. Fractional seconds and offsets other than Z are rejected.
     */
    private val RFC3339_UTC = Regex("""^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])T([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]Z$""")
    /**
     * Accepts only standard-alphabet base64 whose length is a multiple of 4, with at most two '='
     * characters at the end. The empty string also matches, so a decode can yield zero bytes and
     * the size checks must reject it.
     */
    private val STANDARD_BASE64 = Regex("""^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$""")
    private val KEY_ID = Regex("""^dk_[a-z0-9]{10}$""")
    /**
     * The key is matched by shape alone here and is never decoded.
     */
    private val DISPLAY_KEY = Regex("""^mntd_[A-Za-z0-9_-]{43}$""")

    private const val MAX_NAME_LENGTH = 80
    /**
     * Both bounds equal Int.MAX_VALUE, so the later toInt() calls on accepted values cannot
     * overflow.
     */
    private const val MAX_REVISION = 2_147_483_647L
    private const val MAX_SCREEN_ID = 2_147_483_647L

    /**
     * The UTF-8 encoding of U+FEFF; validateBytes compares the first three bytes against it to
     * skip one leading mark before decoding.
     */
    private val BOM_BYTES = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    private const val BOM_CHAR = '\uFEFF'

    /** The exact member set each preset permits (the discriminator member is implied by the preset itself). */
    private val PRESET_MEMBERS: Map<Preset, Set<String>> = mapOf(
        Preset.CLOUDLINK to setOf("siteId"),
        Preset.HOSTED to setOf("subdomain"),
        Preset.LOCAL to setOf("scheme", "host", "port"),
        Preset.CUSTOM to setOf("origin"),
    )

    /** Reads a member, treating an explicit JSON null like an absent member. */
    private fun Map<*, *>.required(member: String): Any? {
        // An absent member and JsonNull both come back as Kotlin null, so callers report either as
        // MISSING_FIELD. Members read with plain indexing instead keep JsonNull visible as a
        // non-null value.
        val value = this[member]
        return if (value === JsonNull) null else value
    }

    /**
     * Validates the raw bytes of a candidate file: enforces the 64 KiB file limit and decodes strict
     * UTF-8 (a leading byte-order mark, U+FEFF, is allowed and ignored), then defers to [validate].
     */
    public fun validateBytes(
        bytes: ByteArray,
        options: ValidationOptions = ValidationOptions(),
    ): ValidationResult {
        // The size check runs on the raw bytes before any decoding, so an oversized file is
        // rejected without building its text.
        if (bytes.size > ContractConstants.MAX_FILE_BYTES) {
            return failure(
                "FILE_TOO_LARGE",
                null,
                "The file is ${bytes.size} bytes; the maximum is 65536 bytes.",
            )
        }
        // Example: the bytes of a BOM followed by {} give contentStart 3 and decode to "{}". A
        // file shorter than three bytes fails the size guard first, so the indexing cannot go out
        // of bounds.
        val contentStart = if (bytes.size >= BOM_BYTES.size &&
            bytes[0] == BOM_BYTES[0] && bytes[1] == BOM_BYTES[1] && bytes[2] == BOM_BYTES[2]
        ) BOM_BYTES.size else 0
        val text = try {
            // A fresh decoder set to REPORT turns any malformed or unmappable sequence into
            // CharacterCodingException instead of inserting U+FFFD replacement characters.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, contentStart, bytes.size - contentStart))
                .toString()
        } catch (e: CharacterCodingException) {
            return failure("NOT_JSON", null, "The file is not valid UTF-8 text.")
        } catch (e: Throwable) {
            // Any other decoding failure is folded into the generic INVALID_FIELD result by
            // unexpected(), so validateBytes does not throw from here.
            return unexpected(e)
        }
        // validate() skips one more U+FEFF, so a second mark is rejected here rather than skipped.
        if (text.startsWith(BOM_CHAR)) return failure("NOT_JSON", null, "The file starts with a second byte-order mark.")
        return validate(text, options)
    }

    /**
     * Validates a candidate document. Never throws and always produces a [ValidationResult].
     */
    public fun validate(
        text: String,
        options: ValidationOptions = ValidationOptions(),
    ): ValidationResult = try {
        // validateInternal returns early only for file-level failures and otherwise accumulates
        // member errors. The catch is the last net for anything thrown while walking the parsed
        // tree.
        validateInternal(text, options)
    } catch (e: Throwable) {
        // Any unexpected failure becomes a validation error instead of propagating.
        unexpected(e)
    }

    private fun validateInternal(text: String, options: ValidationOptions): ValidationResult {
        // Strips exactly one leading U+FEFF for callers that pass text directly. Because
        // validateBytes already removed a byte-level mark and refuses a second one, both entry
        // paths accept at most one mark.
        val normalized = if (text.isNotEmpty() && text[0] == BOM_CHAR) text.substring(1) else text

        val root: Any = try {
            StrictJson.parse(normalized)
        } catch (e: JsonParseException) {
            return failure("NOT_JSON", null, "The file is not a single well-formed JSON document (${e.message}).")
        } catch (e: StackOverflowError) {
            return failure("NOT_JSON", null, "The file is nested too deeply to be parsed.")
        }
        // Arrays, strings, numbers and literals are well-formed JSON but are still rejected; only
        // an object root goes on to the member checks.
        if (root !is Map<*, *>) {
            return failure("NOT_JSON", null, "The file must contain a single JSON object.")
        }

        // Every member check below appends to this collector, and none of them returns early, so
        // one run reports all member problems together.
        val errors = Errors()

        // -- format ------------------------------------------------------------------------------
        val formatValue = root.required("format")
        // The comparison is exact: a non-string value or different casing gives FORMAT_MISMATCH,
        // while absence or JSON null gives MISSING_FIELD.
        when {
            formatValue == null -> errors.missing("format")
            formatValue != "selbelia.mnt-display.config" -> errors.add(
                "FORMAT_MISMATCH", "format", """format must be exactly "selbelia.mnt-display.config".""",
            )
        }

        // -- schemaVersion -----------------------------------------------------------------------
        val schemaVersionRaw = root.required("schemaVersion")
        val schemaVersionLong = schemaVersionRaw.asInteger()
        // On any error the placeholder 1 only keeps the type non-null; the recorded error stops it
        // from reaching a DisplayConfig. Example: with supported versions [1], both the number 2
        // and the string "1" produce SCHEMA_VERSION_UNSUPPORTED.
        val schemaVersion = when {
            schemaVersionRaw == null -> {
                errors.missing("schemaVersion")
                1
            }
            // Membership is tested in Long, so a huge integer cannot wrap, and toInt() runs only
            // after a supported version has matched.
            schemaVersionLong != null && options.supportedSchemaVersions.any { it.toLong() == schemaVersionLong } ->
                schemaVersionLong.toInt()
            else -> {
                errors.add(
                    "SCHEMA_VERSION_UNSUPPORTED", "schemaVersion",
                    "schemaVersion must be one of ${options.supportedSchemaVersions.sorted()}.",
                )
                1
            }
        }

        // -- configId ----------------------------------------------------------------------------
        val configIdRaw = root.required("configId")
        val configId = when {
            configIdRaw == null -> {
                errors.missing("configId")
                ""
            }
            configIdRaw !is String || !CONFIG_ID.matches(configIdRaw) -> {
                errors.add("INVALID_CONFIG_ID", "configId", "configId must be a lowercase UUID.")
                ""
            }
            else -> configIdRaw
        }

        // -- revision ----------------------------------------------------------------------------
        val revisionRaw = root.required("revision")
        val revisionLong = revisionRaw.asInteger()
        // Example: 0, -3, 2147483648 and the string "7" all become INVALID_REVISION; 1 and
        // 2147483647 pass.
        val revision = when {
            revisionRaw == null -> {
                errors.missing("revision")
                0
            }
            revisionLong == null || revisionLong < 1L || revisionLong > MAX_REVISION -> {
                errors.add("INVALID_REVISION", "revision", "revision must be an integer 1..$MAX_REVISION.")
                0
            }
            else -> revisionLong.toInt()
        }

        // -- name --------------------------------------------------------------------------------
        val nameRaw = root.required("name")
        val name = when {
            nameRaw == null -> {
                errors.missing("name")
                ""
            }
            nameRaw !is String -> {
                errors.invalid("name", "name must be a string.")
                ""
            }
            else -> {
                // The length and character checks apply to the trimmed text, and the trimmed text
                // is what gets stored. Length counts UTF-16 code units, so a character outside the
                // BMP counts as 2 toward the 80.
                val trimmed = Trim.ascii(nameRaw)
                when {
                    trimmed.isEmpty() || trimmed.length > MAX_NAME_LENGTH -> {
                        errors.invalid(
                            "name",
                            "name must be 1..$MAX_NAME_LENGTH UTF-16 code units after trimming.",
                        )
                        ""
                    }
                    // Only the first matching branch reports, so a name containing U+0007 gets the
                    // control-character error and skips the visibility check.
                    hasControlCharacter(trimmed) -> {
                        errors.invalid(
                            "name",
                            "name must not contain control characters (U+0000-U+001F, U+007F-U+009F).",
                        )
                        ""
                    }
                    // Rejects names made only of separators or invisible format characters that
                    // pass the earlier checks, for example a lone U+200B.
                    !hasVisibleCharacter(trimmed) -> {
                        errors.invalid(
                            "name",
                            "name must contain at least one character that is neither whitespace nor a " +
                                "format character.",
                        )
                        ""
                    }
                    else -> trimmed
                }
            }
        }

        // -- screen ------------------------------------------------------------------------------
        var screenSlug = ""
        var screenName = ""
        var screenId: Int? = null
        val screenRaw = root.required("screen")
        when {
            screenRaw == null -> errors.missing("screen")
            screenRaw !is Map<*, *> -> errors.invalid("screen", "screen must be an object.")
            else -> {
                // slug, name and id are checked independently so several screen problems are
                // reported at once; rejected values stay as empty strings.
                val slugRaw = screenRaw.required("slug")
                screenSlug = when {
                    slugRaw == null -> {
                        errors.missing("screen.slug")
                        ""
                    }
                    slugRaw !is String || !SLUG.matches(slugRaw) -> {
                        errors.add("INVALID_SLUG", "screen.slug", "screen.slug must match ^[a-z0-9][a-z0-9-]{0,99}$.")
                        ""
                    }
                    else -> slugRaw
                }
                val screenNameRaw = screenRaw.required("name")
                screenName = when {
                    screenNameRaw == null -> {
                        errors.missing("screen.name")
                        ""
                    }
                    // screen.name is neither trimmed nor checked for control or invisible
                    // characters. Only its type and a length of 1..255 UTF-16 code units are
                    // enforced.
                    screenNameRaw !is String || screenNameRaw.isEmpty() || screenNameRaw.length > 255 -> {
                        errors.invalid("screen.name", "screen.name must be a string of 1..255 characters.")
                        ""
                    }
                    else -> screenNameRaw
                }
                // screen.id is optional and read by plain indexing. Absence leaves screenId null,
                // while an explicit JSON null is not Kotlin null, fails asInteger and is reported
                // as invalid.
                val screenIdRaw = screenRaw["id"]
                if (screenIdRaw != null) {
                    val screenIdLong = screenIdRaw.asInteger()
                    if (screenIdLong == null || screenIdLong < 1L || screenIdLong > MAX_SCREEN_ID) {
                        errors.invalid("screen.id", "screen.id must be an integer 1..$MAX_SCREEN_ID when present.")
                    } else {
                        screenId = screenIdLong.toInt()
                    }
                }
            }
        }
        // ScreenRef is built even when members failed; it reaches a DisplayConfig only when errors
        // stays empty.
        val screenRef = ScreenRef(screenSlug, screenName, screenId)

        // -- issuer ------------------------------------------------------------------------------
        var issuerInstallationId = ""
        var issuerCustomerName: String? = null
        var issuerProduct = ""
        var issuerProductVersion = ""
        val issuerRaw = root.required("issuer")
        when {
            issuerRaw == null -> errors.missing("issuer")
            issuerRaw !is Map<*, *> -> errors.invalid("issuer", "issuer must be an object.")
            else -> {
                val installationRaw = issuerRaw.required("installationId")
                issuerInstallationId = when {
                    installationRaw == null -> {
                        errors.missing("issuer.installationId")
                        ""
                    }
                    installationRaw !is String || !INSTALLATION_ID.matches(installationRaw) -> {
                        errors.invalid(
                            "issuer.installationId",
                            "issuer.installationId must be 1..64 characters of [A-Za-z0-9._-].",
                        )
                        ""
                    }
                    else -> installationRaw
                }
                // Optional like screen.id: absence leaves null. Any present non-string, including
                // JSON null, or a string over 120 UTF-16 code units is invalid.
                val customerRaw = issuerRaw["customerName"]
                if (customerRaw != null) {
                    issuerCustomerName = when {
                        customerRaw !is String || customerRaw.length > 120 -> {
                            errors.invalid(
                                "issuer.customerName",
                                "issuer.customerName must be a string of at most 120 characters.",
                            )
                            null
                        }
                        else -> customerRaw
                    }
                }
                val productRaw = issuerRaw.required("product")
                issuerProduct = when {
                    productRaw == null -> {
                        errors.missing("issuer.product")
                        ""
                    }
                    // Only the exact string passes; case variants and non-strings are reported as
                    // INVALID_FIELD.
                    productRaw !is String || productRaw != "MNT" -> {
                        errors.invalid("issuer.product", """issuer.product must be "MNT".""")
                        ""
                    }
                    else -> productRaw
                }
                val productVersionRaw = issuerRaw.required("productVersion")
                issuerProductVersion = when {
                    productVersionRaw == null -> {
                        errors.missing("issuer.productVersion")
                        ""
                    }
                    // Not trimmed: an empty string or one of 33 code units is rejected.
                    productVersionRaw !is String || productVersionRaw.isEmpty() ||
                        productVersionRaw.length > 32 -> {
                        errors.invalid(
                            "issuer.productVersion",
                            "issuer.productVersion must be a string of 1..32 characters.",
                        )
                        ""
                    }
                    else -> productVersionRaw
                }
            }
        }
        val issuer = Issuer(issuerInstallationId, issuerCustomerName, issuerProduct, issuerProductVersion)

        // -- policy (parsed before connection: it gates preset availability) ----------------------
        val policyDraft = parsePolicyDraft(root["policy"], errors)
        // This interim Policy carries empty origins and is passed only to parseConnection, which
        // reads the preset gates from it.
        val policy = Policy(
            allowCustomPreset = policyDraft.allowCustomPreset,
            allowLocalHttp = policyDraft.allowLocalHttp,
            allowedResourceOrigins = emptyList(),
            allowYouTube = policyDraft.allowYouTube,
        )

        // -- connection --------------------------------------------------------------------------
        val connection = parseConnection(root.required("connection"), policy, options, errors)
        // A null connection counts as not http, so http resource origins are then rejected. The
        // outcome is unchanged because a null connection fails the final gate anyway.
        val connectionIsHttp = connection != null && connection.isHttp()

        // -- policy.allowedResourceOrigins (needs the resolved base scheme) -----------------------
        val allowedOrigins = parseResourceOrigins(policyDraft.originsRaw, connectionIsHttp, errors)
        // finalPolicy differs from the interim one only by the parsed origins, and it is the one
        // stored in the config.
        val finalPolicy = Policy(
            allowCustomPreset = policyDraft.allowCustomPreset,
            allowLocalHttp = policyDraft.allowLocalHttp,
            allowedResourceOrigins = allowedOrigins,
            allowYouTube = policyDraft.allowYouTube,
        )

        // -- setupPin ----------------------------------------------------------------------------
        val setupPin = parseSetupPin(root.required("setupPin"), errors)

        // -- displayAuth -------------------------------------------------------------------------
        val displayAuth = parseDisplayAuth(root["displayAuth"], errors)

        // -- requiredCapabilities ------------------------------------------------------------------
        val requiredCapabilities = mutableListOf<String>()
        // Optional: when absent the list stays empty. Each entry is judged on its own, so one bad
        // entry does not hide the others, and duplicates are kept as given.
        val capabilitiesRaw = root["requiredCapabilities"]
        if (capabilitiesRaw != null) {
            if (capabilitiesRaw !is List<*>) {
                errors.invalid("requiredCapabilities", "requiredCapabilities must be an array of strings.")
            } else {
                for (entry in capabilitiesRaw) {
                    if (entry !is String || !CAPABILITY.matches(entry)) {
                        errors.invalid(
                            "requiredCapabilities",
                            "requiredCapabilities entries must match ^[a-z][a-z0-9.-]{1,63}$.",
                        )
                    } else {
                        requiredCapabilities.add(entry)
                        // A well-formed capability the client lacks is still kept in the list but
                        // reported as UNSUPPORTED_CAPABILITY. Example: with clientCapabilities
                        // {a.b}, the entry "a.c" produces that code.
                        if (entry !in options.clientCapabilities) {
                            errors.add(
                                "UNSUPPORTED_CAPABILITY",
                                "requiredCapabilities",
                                "This client does not implement the required capability \"$entry\".",
                            )
                        }
                    }
                }
            }
        }

        // -- generatedAt ---------------------------------------------------------------------------
        val generatedAtRaw = root.required("generatedAt")
        val generatedAt = when {
            generatedAtRaw == null -> {
                errors.missing("generatedAt")
                ""
            }
            generatedAtRaw !is String || !RFC3339_UTC.matches(generatedAtRaw) -> {
                errors.invalid(
                    "generatedAt",
                    "generatedAt must be an RFC 3339 UTC timestamp of the form YYYY-MM-DDTHH:MM:SSZ.",
                )
                ""
            }
            else -> generatedAtRaw
        }

        // Every path that yields a null connection or setupPin also records an error. The explicit
        // null checks additionally let Kotlin smart-cast both to non-null for the code below.
        if (errors.list.isNotEmpty() || connection == null || setupPin == null) {
            return ValidationResult(ok = false, errors = errors.list.toList(), config = null)
        }

        // -- derive canonical URLs (only once every check has passed) ------------------------------
        val resolvedUrls: DerivedUrls = try {
            // This template expression must stay identical to the one in parseConnection, which
            // already tested it with UrlDerivation.cloudLinkBaseUrl for the same siteId.
            UrlDerivation.derive(
                connection,
                screenSlug,
                options.cloudLinkTemplateOverride ?: "https://{siteId}.cloudlink.example/mnt",
            )
        } catch (e: IllegalArgumentException) {
            // The exception message becomes the error code verbatim; an exception without a
            // message falls back to INVALID_FIELD.
            val code = e.message ?: "INVALID_FIELD"
            errors.add(
                code,
                "connection",
                "The connection cannot be turned into a canonical URL ($code).",
            )
            return ValidationResult(ok = false, errors = errors.list.toList(), config = null)
        }

        // Every field comes from a value validated above. canonicalJson is computed from the whole
        // parsed root, not from the trimmed or lowercased values stored in the other fields.
        val config = DisplayConfig(
            schemaVersion = schemaVersion,
            configId = configId,
            revision = revision,
            name = name,
            screen = screenRef,
            issuer = issuer,
            connection = connection,
            policy = finalPolicy,
            setupPin = setupPin,
            displayAuth = displayAuth,
            requiredCapabilities = requiredCapabilities,
            generatedAt = generatedAt,
            derived = resolvedUrls,
            canonicalJson = CanonicalJson.canonicalizeValue(root),
        )
        return ValidationResult(ok = true, errors = emptyList(), config = config)
    }

    // ---- policy ----------------------------------------------------------------------------------

    private class PolicyDraft(
        val allowCustomPreset: Boolean,
        val allowLocalHttp: Boolean,
        val allowYouTube: Boolean,
        val originsRaw: Any?,
    )

    /**
     * Reads only the three boolean flags. Origins are carried raw in originsRaw because validating
     * them needs the connection's scheme, which is not known yet.
     */
    private fun parsePolicyDraft(raw: Any?, errors: Errors): PolicyDraft {
        /**
         * Absence and a non-object policy both fall back to the Policy.DEFAULT flags; only the
         * non-object case records an error.
         */
        if (raw == null) {
            return PolicyDraft(
                Policy.DEFAULT.allowCustomPreset, Policy.DEFAULT.allowLocalHttp,
                Policy.DEFAULT.allowYouTube, null,
            )
        }
        if (raw !is Map<*, *>) {
            errors.invalid("policy", "policy must be an object.")
            return PolicyDraft(
                Policy.DEFAULT.allowCustomPreset, Policy.DEFAULT.allowLocalHttp,
                Policy.DEFAULT.allowYouTube, null,
            )
        }

        val allowCustom = policyBoolean(raw, "allowCustomPreset", Policy.DEFAULT.allowCustomPreset, errors)
        val allowLocalHttp = policyBoolean(raw, "allowLocalHttp", Policy.DEFAULT.allowLocalHttp, errors)
        val allowYouTube = policyBoolean(raw, "allowYouTube", Policy.DEFAULT.allowYouTube, errors)
        /**
         * allowedResourceOrigins is read by plain indexing, so an explicit JSON null is passed on
         * and later rejected as not a list.
         */
        return PolicyDraft(allowCustom, allowLocalHttp, allowYouTube, raw["allowedResourceOrigins"])
    }

    private fun policyBoolean(policy: Map<*, *>, member: String, default: Boolean, errors: Errors): Boolean {
        // Absence falls back to the default. JSON null is not Kotlin null, so it reaches the type
        // check, is reported as not a boolean and still yields the default.
        val value = policy[member] ?: return default
        if (value !is Boolean) {
            errors.invalid("policy.$member", "policy.$member must be a boolean.")
            return default
        }
        return value
    }

    /**
     * Each entry is trimmed, lowercased and parsed by OriginSyntax, then stored in the form
     * toOriginString returns.
     */
    private fun parseResourceOrigins(raw: Any?, baseIsHttp: Boolean, errors: Errors): List<String> {
        if (raw == null) return emptyList()
        if (raw !is List<*>) {
            errors.invalid("policy.allowedResourceOrigins", "policy.allowedResourceOrigins must be an array of origins.")
            return emptyList()
        }
        // The count error is recorded but processing continues, so per-entry errors are still
        // reported for oversized lists.
        if (raw.size > ContractConstants.MAX_ALLOWED_RESOURCE_ORIGINS) {
            errors.invalid(
                "policy.allowedResourceOrigins",
                "policy.allowedResourceOrigins may hold at most 32 entries.",
            )
        }
        // LinkedHashSet drops entries that normalize to the same origin string while keeping
        // first-seen order.
        val result = LinkedHashSet<String>()
        raw.forEachIndexed { index, entry ->
            val field = "policy.allowedResourceOrigins[$index]"
            if (entry !is String) {
                errors.invalid(field, "$field must be a string origin (scheme://host[:port]).")
                return@forEachIndexed
            }
            val parsed = OriginSyntax.parse(Ascii.lowercase(Trim.ascii(entry)))
            when {
                parsed == null -> errors.invalid(
                    field,
                    "$field must be an exact origin: https://host[:port] with an ASCII host and no " +
                        "path, query or fragment.",
                )
                // An http entry is kept only under an http base. Example: with a LOCAL http base
                // an http origin is accepted; with an https base or a CLOUDLINK or HOSTED
                // connection it is INVALID_FIELD.
                parsed.scheme == "http" && !baseIsHttp -> errors.invalid(
                    field,
                    "$field may only use http when the base origin itself is http.",
                )
                else -> result.add(parsed.toOriginString())
            }
        }
        return result.toList()
    }

    /** Whether the raw connection member produces an http base origin (the gate for resource origins). */
    private fun Connection.isHttp(): Boolean = when (preset) {
        // CLOUDLINK and HOSTED count as non-http whatever their members. LOCAL and CUSTOM depend
        // on the parsed scheme or origin string.
        Preset.CLOUDLINK -> false
        Preset.HOSTED -> false
        Preset.LOCAL -> scheme == "http"
        // The origin was lowercased and passed through toOriginString in parseCustom, so a prefix
        // test is used; a null origin counts as not http.
        Preset.CUSTOM -> origin?.startsWith("http://") == true
    }

    // ---- connection ------------------------------------------------------------------------------

    private fun parseConnection(
        raw: Any?,
        policy: Policy,
        options: ValidationOptions,
        errors: Errors,
    ): Connection? {
        // Each early return records its own error, and the null result makes validateInternal fail
        // at its final gate.
        if (raw == null) {
            errors.missing("connection")
            return null
        }
        if (raw !is Map<*, *>) {
            errors.invalid("connection", "connection must be an object.")
            return null
        }

        val presetRaw = raw.required("preset")
        if (presetRaw == null) {
            errors.missing("connection.preset")
            return null
        }
        // Non-string presets and unknown wire values share INVALID_PRESET; the mapping goes
        // through Preset.fromWireValue.
        val preset = (presetRaw as? String)?.let { Preset.fromWireValue(it) }
        if (preset == null) {
            errors.add(
                "INVALID_PRESET", "connection.preset",
                "connection.preset must be one of cloudlink, hosted, local, custom.",
            )
            return null
        }

        // Unknown members are not silently dropped: only the chosen preset's members are acceptable.
        val allowedMembers = PRESET_MEMBERS.getValue(preset)
        // Extra-member errors do not stop parsing, so one run can report both an extra member and
        // a bad value. Example: a local connection with an origin member reports connection.origin
        // and still validates scheme, host and port.
        for (key in raw.keys) {
            val name = key.toString()
            if (name != "preset" && name !in allowedMembers) {
                errors.invalid(
                    "connection.$name",
                    "connection.$name does not belong to the \"${preset.wireValue}\" preset.",
                )
            }
        }

        // The when is exhaustive over Preset, so adding a preset needs a branch here, an entry in
        // PRESET_MEMBERS (getValue throws otherwise) and a case in isHttp.
        return when (preset) {
            Preset.CLOUDLINK -> {
                // A failed siteId returns null at once, so the template is only tested with a
                // valid label.
                val siteId = dnsLabelMember(raw, "siteId", errors) ?: return null
                val template = options.cloudLinkTemplateOverride ?: "https://{siteId}.cloudlink.example/mnt"
                // The template is probed with the actual siteId, so a template that fails for this
                // label is caught before URL derivation.
                if (UrlDerivation.cloudLinkBaseUrl(template, siteId) == null) {
                    errors.add(
                        "CLOUDLINK_UNAVAILABLE",
                        "connection.preset",
                        "The CloudLink template does not yield a canonical https MNT base " +
                            "(https://<host>[:port]/mnt with {siteId} substituted).",
                    )
                    return null
                }
                Connection(preset = Preset.CLOUDLINK, siteId = siteId)
            }
            Preset.HOSTED -> {
                val subdomain = dnsLabelMember(raw, "subdomain", errors) ?: return null
                Connection(preset = Preset.HOSTED, subdomain = subdomain)
            }
            // LOCAL and CUSTOM need the policy gates, so they receive the interim Policy.
            Preset.LOCAL -> parseLocal(raw, policy, errors)
            Preset.CUSTOM -> parseCustom(raw, policy, errors)
        }
    }

    /**
     * Shared by siteId and subdomain; the value returned is the normalized label, not the raw
     * member.
     */
    private fun dnsLabelMember(connection: Map<*, *>, member: String, errors: Errors): String? {
        val raw = connection.required(member)
        if (raw == null) {
            errors.missing("connection.$member")
            return null
        }
        if (raw !is String) {
            errors.invalid("connection.$member", "connection.$member must be a string.")
            return null
        }
        // Normalization runs before the label check, so the check sees the result of Trim.ascii
        // and Ascii.lowercase, and that result is returned.
        val value = Ascii.lowercase(Trim.ascii(raw))
        if (!UrlDerivation.isDnsLabel(value)) {
            errors.invalid(
                "connection.$member",
                "connection.$member must be a DNS label (1..63 characters of [a-z0-9-], no leading " +
                    "or trailing hyphen).",
            )
            return null
        }
        return value
    }

    /**
     * Scheme, host and port are each checked and reported independently. valid records whether any
     * of them, or an http gate, failed.
     */
    private fun parseLocal(connection: Map<*, *>, policy: Policy, errors: Errors): Connection? {
        var valid = true

        val schemeRaw = connection.required("scheme")
        val scheme: String? = when {
            schemeRaw == null -> {
                errors.missing("connection.scheme")
                valid = false
                null
            }
            // The scheme is compared exactly, without trimming or lowercasing, so "HTTPS" is
            // rejected while host and port are still checked.
            schemeRaw !is String || (schemeRaw != "http" && schemeRaw != "https") -> {
                errors.invalid("connection.scheme", """connection.scheme must be "http" or "https".""")
                valid = false
                null
            }
            else -> schemeRaw
        }

        // hostClass stays INVALID when host is missing or not a string. The http gate below tests
        // host != null, so those cases are not reported a second time.
        var hostClass = HostClass.INVALID
        val hostRaw = connection.required("host")
        val host: String? = when {
            hostRaw == null -> {
                errors.missing("connection.host")
                valid = false
                null
            }
            hostRaw !is String -> {
                errors.add("INVALID_HOST", "connection.host", "connection.host must be a string.")
                valid = false
                null
            }
            else -> {
                val value = Ascii.lowercase(Trim.ascii(hostRaw))
                // HostClassifier decides both whether the host is valid and whether it is
                // deterministically local; the http gate below reads the second result.
                hostClass = HostClassifier.classify(value)
                if (hostClass == HostClass.INVALID) {
                    errors.add(
                        "INVALID_HOST",
                        "connection.host",
                        "connection.host must be a canonical IPv4 literal, an IPv6 literal without " +
                            "brackets, or an ASCII hostname.",
                    )
                    valid = false
                    null
                } else {
                    value
                }
            }
        }

        val portValue: Int? = run {
            val portRaw = connection.required("port")
            if (portRaw == null) {
                errors.missing("connection.port")
                valid = false
                null
            } else {
                val portLong = portRaw.asInteger()
                // The range check runs in Long, so 70000 or a value beyond Int range is rejected
                // without overflow; 0 is rejected and 443 passes.
                if (portLong == null || portLong < 1L || portLong > 65535L) {
                    errors.add(
                        "INVALID_PORT",
                        "connection.port",
                        "connection.port must be an integer 1..65535.",
                    )
                    valid = false
                    null
                } else {
                    portLong.toInt()
                }
            }
        }

        // http is an exception that must pass both gates: the policy flag and the deterministic-local check.
        if (scheme == "http") {
            if (!policy.allowLocalHttp) {
                errors.add(
                    "LOCAL_HTTP_DISABLED",
                    "connection.scheme",
                    "policy.allowLocalHttp is false: the local preset must use https.",
                )
                valid = false
            }
            // The two http gates are independent ifs, so with allowLocalHttp false and a non-local
            // host both LOCAL_HTTP_DISABLED and EXTERNAL_HTTP_FORBIDDEN are reported.
            if (host != null && !hostClass.isDeterministicallyLocal) {
                errors.add(
                    "EXTERNAL_HTTP_FORBIDDEN",
                    "connection.host",
                    "http is only permitted for deterministically local hosts; \"$host\" is " +
                        "classified as ${hostClass.name}.",
                )
                valid = false
            }
        }

        // Any failed field or gate returns null, so a partly valid LOCAL connection never reaches
        // URL derivation.
        if (!valid) return null
        return Connection(preset = Preset.LOCAL, scheme = scheme, host = host, port = portValue)
    }

    private fun parseCustom(connection: Map<*, *>, policy: Policy, errors: Errors): Connection? {
        var valid = true

        // The policy gate does not return early; the origin is still parsed so that its own errors
        // appear in the same run.
        if (!policy.allowCustomPreset) {
            errors.add(
                "CUSTOM_PRESET_DISABLED",
                "connection.preset",
                "The custom preset requires policy.allowCustomPreset = true.",
            )
            valid = false
        }

        val originRaw = connection.required("origin")
        val origin: String? = when {
            originRaw == null -> {
                errors.missing("connection.origin")
                valid = false
                null
            }
            originRaw !is String -> {
                errors.add("INVALID_ORIGIN", "connection.origin", "connection.origin must be a string.")
                valid = false
                null
            }
            else -> {
                // The stored origin is the toOriginString form of the trimmed, lowercased input,
                // and isHttp later inspects that string by prefix.
                val value = Ascii.lowercase(Trim.ascii(originRaw))
                val parsed = OriginSyntax.parse(value)
                when {
                    parsed == null -> {
                        errors.add(
                            "INVALID_ORIGIN",
                            "connection.origin",
                            "connection.origin must be scheme://host[:port] with http or https, an " +
                                "ASCII host (IPv6 in brackets), and no userinfo, path, query or fragment.",
                        )
                        valid = false
                        null
                    }
                    // Branch order matters: a non-local http origin reports only
                    // EXTERNAL_HTTP_FORBIDDEN even when allowLocalHttp is false, whereas
                    // parseLocal can report both.
                    parsed.scheme == "http" && !parsed.hostClass.isDeterministicallyLocal -> {
                        errors.add(
                            "EXTERNAL_HTTP_FORBIDDEN",
                            "connection.origin",
                            "http origins are only permitted for deterministically local hosts.",
                        )
                        valid = false
                        null
                    }
                    // Reached only for http origins whose host is deterministically local.
                    parsed.scheme == "http" && !policy.allowLocalHttp -> {
                        errors.add(
                            "LOCAL_HTTP_DISABLED",
                            "connection.origin",
                            "policy.allowLocalHttp is false: the custom origin must use https.",
                        )
                        valid = false
                        null
                    }
                    else -> parsed.toOriginString()
                }
            }
        }

        if (!valid) return null
        return Connection(preset = Preset.CUSTOM, origin = origin)
    }

    // ---- setupPin ------------------------------------------------------------------------------

    private fun parseSetupPin(raw: Any?, errors: Errors): PinVerifierData? {
        // The caller passes root.required("setupPin"), so JSON null here is also reported as
        // MISSING_FIELD.
        if (raw == null) {
            errors.missing("setupPin")
            return null
        }
        if (raw !is Map<*, *>) {
            errors.add("INVALID_PIN_VERIFIER", "setupPin", "setupPin must be an object.")
            return null
        }
        // valid and the local bad() let every member be checked before deciding. bad() uses
        // INVALID_PIN_VERIFIER, while missing members use MISSING_FIELD and clear valid directly.
        var valid = true
        fun bad(field: String, message: String) {
            errors.add("INVALID_PIN_VERIFIER", "setupPin.$field", message)
            valid = false
        }

        val algorithm = raw.required("algorithm")
        when {
            algorithm == null -> {
                errors.missing("setupPin.algorithm")
                valid = false
            }
            // Only this exact algorithm string is accepted, and PinVerifierData below writes the
            // literal rather than the input value.
            algorithm != "pbkdf2-hmac-sha256" -> bad("algorithm", """setupPin.algorithm must be "pbkdf2-hmac-sha256".""")
        }

        val iterationsRaw = raw.required("iterations")
        val iterations = iterationsRaw.asInteger()
        when {
            iterationsRaw == null -> {
                errors.missing("setupPin.iterations")
                valid = false
            }
            // The bounds come from ContractConstants and are compared in Long, so the toInt() at
            // the end cannot wrap.
            iterations == null ||
                iterations < ContractConstants.PIN_ITERATIONS_MIN ||
                iterations > ContractConstants.PIN_ITERATIONS_MAX -> bad(
                "iterations",
                "setupPin.iterations must be an integer 50000..1000000.",
            )
        }

        // decodeStandardBase64 returns null for non-strings, unpadded input and non-standard
        // characters, so all of these share the salt error. also() reports, and takeIf keeps the
        // bytes only when their size is in range. Example: 24 characters ending in two '=' decode
        // to 16 bytes and pass; 20 characters decode to 15 bytes and fail.
        val saltRaw = raw.required("salt")
        val salt = when {
            saltRaw == null -> {
                errors.missing("setupPin.salt")
                valid = false
                null
            }
            else -> decodeStandardBase64(saltRaw).also { bytes ->
                if (bytes == null ||
                    bytes.size !in ContractConstants.PIN_SALT_MIN_BYTES..ContractConstants.PIN_SALT_MAX_BYTES
                ) {
                    bad(
                        "salt",
                        "setupPin.salt must be standard padded base64 of 16..64 bytes.",
                    )
                }
            }.takeIf { it?.size in ContractConstants.PIN_SALT_MIN_BYTES..ContractConstants.PIN_SALT_MAX_BYTES }
        }

        // Same pattern as the salt, but the size must equal PIN_HASH_BYTES. Valid base64 of any
        // other length leaves hash null.
        val hashRaw = raw.required("hash")
        val hash = when {
            hashRaw == null -> {
                errors.missing("setupPin.hash")
                valid = false
                null
            }
            else -> decodeStandardBase64(hashRaw).also { bytes ->
                if (bytes == null || bytes.size != ContractConstants.PIN_HASH_BYTES) {
                    bad(
                        "hash",
                        "setupPin.hash must be standard base64 of exactly 32 bytes.",
                    )
                }
            }.takeIf { it?.size == ContractConstants.PIN_HASH_BYTES }
        }

        val lengthRaw = raw.required("length")
        val length = lengthRaw.asInteger()
        when {
            lengthRaw == null -> {
                errors.missing("setupPin.length")
                valid = false
            }
            // Compared as Long against PIN_LENGTH, so another number or a string digit is
            // rejected; the stored length comes from the constant.
            length == null || length != ContractConstants.PIN_LENGTH.toLong() -> bad(
                "length",
                "setupPin.length must be 4.",
            )
        }

        // salt, hash and iterations are rechecked so they can be used as non-null below; each null
        // case has already recorded an error.
        if (!valid || salt == null || hash == null || iterations == null) return null
        return PinVerifierData(
            algorithm = "pbkdf2-hmac-sha256",
            iterations = iterations.toInt(),
            salt = salt,
            hash = hash,
            length = ContractConstants.PIN_LENGTH,
        )
    }

    // ---- displayAuth ------------------------------------------------------------------------------

    private fun parseDisplayAuth(raw: Any?, errors: Errors): DisplayAuth? {
        if (raw == null) return null // absent: anonymous screen
        // The caller reads displayAuth by plain indexing, not via required(), which keeps JsonNull
        // distinct from absence so this branch can see it.
        if (raw === JsonNull) {
            // An explicit null is rejected; only absence means an anonymous screen.
            errors.invalid(
                "displayAuth",
                "displayAuth must be an object or absent (anonymous screen); null is not accepted.",
            )
            return null
        }
        if (raw !is Map<*, *>) {
            errors.add("INVALID_DISPLAY_KEY", "displayAuth", "displayAuth must be an object.")
            return null
        }
        var valid = true

        // type, keyId and key are read with required(), so JSON null in any of them is
        // MISSING_FIELD rather than an INVALID_DISPLAY_KEY error.
        val type = raw.required("type")
        when {
            type == null -> {
                errors.missing("displayAuth.type")
                valid = false
            }
            type != "mnt-display-key-v1" -> {
                errors.add(
                    "INVALID_DISPLAY_KEY", "displayAuth.type",
                    """displayAuth.type must be "mnt-display-key-v1".""",
                )
                valid = false
            }
        }

        val keyId = raw.required("keyId")
        when {
            keyId == null -> {
                errors.missing("displayAuth.keyId")
                valid = false
            }
            keyId !is String || !KEY_ID.matches(keyId) -> {
                errors.add(
                    "INVALID_DISPLAY_KEY", "displayAuth.keyId",
                    "displayAuth.keyId must match ^dk_[a-z0-9]{10}$.",
                )
                valid = false
            }
        }

        val key = raw.required("key")
        when {
            key == null -> {
                errors.missing("displayAuth.key")
                valid = false
            }
            // Only the shape is checked; the key is kept as the original string.
            key !is String || !DISPLAY_KEY.matches(key) -> {
                errors.add(
                    "INVALID_DISPLAY_KEY", "displayAuth.key",
                    "displayAuth.key must be \"mntd_\" followed by 43 base64url characters (no padding).",
                )
                valid = false
            }
        }

        // expiresAt is optional and, unlike the other members here, treats JSON null the same as
        // absence.
        val expiresAtRaw = raw["expiresAt"]
        val expiresAt: String? = when {
            expiresAtRaw == null || expiresAtRaw === JsonNull -> null
            expiresAtRaw !is String || !RFC3339_UTC.matches(expiresAtRaw) -> {
                errors.invalid(
                    "displayAuth.expiresAt",
                    "displayAuth.expiresAt must be an RFC 3339 UTC timestamp of the form " +
                        "YYYY-MM-DDTHH:MM:SSZ or null.",
                )
                valid = false
                null
            }
            else -> expiresAtRaw
        }

        if (!valid) return null
        // The casts cannot fail: valid is still true only if type, keyId and key each passed their
        // string comparison or regex above.
        return DisplayAuth(type = type as String, keyId = keyId as String, key = key as String, expiresAt = expiresAt)
    }

    /**
     * STANDARD_BASE64 filters the input first, so the JDK decoder never sees URL-safe or unpadded
     * text; its exception is still caught and mapped to null.
     */
    private fun decodeStandardBase64(raw: Any?): ByteArray? {
        if (raw !is String || !STANDARD_BASE64.matches(raw)) return null
        return try {
            Base64.getDecoder().decode(raw)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** JSON integers arrive as Long or Int; anything else is not an integer. */
    private fun Any?.asInteger(): Long? = when (this) {
        is Long -> this
        is Int -> toLong()
        else -> null
    }

    /**
     * Scans UTF-16 chars, which is enough because every flagged character is in the BMP. Example:
     * "A\tB" contains U+0009 and returns true, while U+00A0 lies outside the range and is allowed.
     */
    private fun hasControlCharacter(s: String): Boolean {
        for (c in s) {
            if (c < ' ' || c in '\u007f' until '\u00a0') return true
        }
        return false
    }

    /** True when some code point is neither a space/line/paragraph separator nor a format character. */
    private fun hasVisibleCharacter(s: String): Boolean {
        // Walks by code point so a surrogate pair is classified as one character; i advances by
        // charCount to step over both halves.
        var i = 0
        while (i < s.length) {
            val codePoint = s.codePointAt(i)
            // Returns true at the first code point outside the four categories; a string made only
            // of those categories falls through to false.
            when (Character.getType(codePoint)) {
                Character.SPACE_SEPARATOR.toInt(),
                Character.LINE_SEPARATOR.toInt(),
                Character.PARAGRAPH_SEPARATOR.toInt(),
                Character.FORMAT.toInt() -> i += Character.charCount(codePoint)
                else -> return true
            }
        }
        return false
    }

    /**
     * Created once per validateInternal call and passed down, so the helper parsers append to one
     * list in visiting order, which is the order errors are reported.
     */
    private class Errors {
        val list = ArrayList<ValidationError>()

        fun add(code: String, field: String?, message: String) {
            list.add(ValidationError(code, field, message))
        }

        /**
         * missing and invalid fix the MISSING_FIELD and INVALID_FIELD codes; add is called
         * directly wherever a more specific code is needed.
         */
        fun missing(field: String) = add("MISSING_FIELD", field, "Required member \"$field\" is missing.")

        fun invalid(field: String, message: String) = add("INVALID_FIELD", field, message)
    }

    /**
     * Builds a single-error result for file-level failures that stop validation before any member
     * checks.
     */
    private fun failure(code: String, field: String?, message: String): ValidationResult = ValidationResult(
        ok = false,
        errors = listOf(ValidationError(code, field, message)),
        config = null,
    )

    /**
     * Only the exception's simple class name reaches the message; its own message and stack trace
     * are left out.
     */
    private fun unexpected(e: Throwable): ValidationResult = failure(
        "INVALID_FIELD",
        null,
        "Validation failed unexpectedly (${e.javaClass.simpleName}).",
    )
}
