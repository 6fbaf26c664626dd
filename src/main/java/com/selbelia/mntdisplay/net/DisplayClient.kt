/*
 * Checks whether a display configuration can reach its server and renews the session check for a
 * stored cookie, turning every HTTP outcome or thrown exception into a result value instead of an
 * error. preflight and checkSession first pick one of two OkHttp clients from the config, then run
 * one or two requests and classify the status, headers and a size-capped body. An authenticated
 * preflight posts the client identity and, on success, returns the session cookie, expiry,
 * computed lifetime and any server warnings. Without display auth or a key, preflight only fetches
 * the display page and checks that it returns HTML.
 */
package com.selbelia.mntdisplay.net

import com.selbelia.mntdisplay.contract.ContractConstants
import com.selbelia.mntdisplay.contract.DisplayConfig
import com.selbelia.mntdisplay.core.FailureClassifier
import com.selbelia.mntdisplay.core.Json
import com.selbelia.mntdisplay.core.LocalOnlyDns
import com.selbelia.mntdisplay.core.PreflightCode
import com.selbelia.mntdisplay.core.Rfc3339
import com.selbelia.mntdisplay.core.SessionCookie
import com.selbelia.mntdisplay.core.SessionRenewal
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * HTTP client for the MNT display contract.
 */
class DisplayClient(
    private val appVersion: String,
    private val userAgent: String
) {
    // Two lazily-built clients: one for local-HTTP configurations, one for everything else.
    private val localHttpClient: OkHttpClient by lazy { build(allowLocalHttpLiterals = true) }
    private val standardClient: OkHttpClient by lazy { build(allowLocalHttpLiterals = false) }

    /**
     * Both clients differ only in the flag passed to LocalOnlyDns, which wraps system DNS.
     * Redirects are not followed, so a 3xx reaches the callers as is and falls into their
     * non-success branches.
     */
    private fun build(allowLocalHttpLiterals: Boolean): OkHttpClient = OkHttpClient.Builder()
        .dns(LocalOnlyDns(Dns.SYSTEM, allowLocalHttpLiterals))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * preflight and checkSession both route through here, so a config always gets the same DNS
     * policy for every request it makes.
     */
    private fun clientFor(config: DisplayConfig): OkHttpClient =
        if (usesLocalOnlyDns(config)) localHttpClient else standardClient

    fun usesLocalOnlyDns(config: DisplayConfig): Boolean = config.derived.isLocalHttp

    data class Result(
        val code: PreflightCode,
        val httpStatus: Int? = null,
        val serverError: String? = null,
        val detail: String? = null,
        val cookie: SessionCookie? = null,
        val expiresAtEpochMs: Long? = null,
        // Local lifetime computed by SessionRenewal, anchored at the server's Date header when present.
        val lifetimeMs: Long? = null,
        val retryAfterSeconds: Long? = null,
        // Warnings from the session response body (e.g. CONFIG_REVISION_SUPERSEDED); empty
        // unless the session was established.
        val warnings: List<String> = emptyList(),
        val anonymous: Boolean = false
    ) {
        /** True when the server reports the config revision as superseded. */
        val revisionSuperseded: Boolean get() = WARNING_REVISION_SUPERSEDED in warnings

        /**
         * For example, code OK with status 200 and one warning gives "OK http=200 [warnings:
         * CONFIG_REVISION_SUPERSEDED]". Null fields and empty warnings are left out.
         */
        fun summary(): String = buildString {
            append(code.name)
            if (httpStatus != null) append(" http=").append(httpStatus)
            if (serverError != null) append(" error=").append(serverError)
            if (detail != null) append(" (").append(detail).append(')')
            if (warnings.isNotEmpty()) append(" [warnings: ").append(warnings.joinToString(", ")).append(']')
        }
    }

    /**
     * Preflight: the authenticated session exchange when the config uses display auth and a
     * key is given, otherwise an anonymous HTML probe. Exceptions are folded into the result.
     */
    fun preflight(config: DisplayConfig, displayKey: String?): Result {
        val client = clientFor(config)
        return try {
            // Both conditions must hold: a config with display auth but no key still gets the
            // anonymous probe.
            if (config.displayAuth != null && displayKey != null) {
                establish(client, config, displayKey)
            } else {
                probeAnonymous(client, config)
            }
        } catch (e: Exception) {
            // An exception result carries no HTTP status; only the classified code and the
            // exception's simple class name are set.
            Result(
                code = FailureClassifier.fromException(e),
                detail = e.javaClass.simpleName
            )
        }
    }

    data class SessionCheck(
        val state: SessionState,
        val expiresAtEpochMs: Long?,
        val detail: String?,
        val lifetimeMs: Long? = null
    )

    enum class SessionState { VALID, INVALID, ERROR }

    /** Is the stored cookie still valid? Folds exceptions into [SessionState.ERROR]. */
    fun checkSession(config: DisplayConfig, cookieValue: String): SessionCheck {
        // The stored session is sent as the mnt_display_session cookie with no Bearer header, so
        // this check never uses the display key.
        val request = Request.Builder()
            .url(config.derived.sessionUrl)
            .header("Accept", "application/json")
            .header("Cookie", "mnt_display_session=$cookieValue")
            .header("User-Agent", userAgent)
            .get()
            .build()
        return try {
            clientFor(config).newCall(request).execute().use { response ->
                val body = readBounded(response)
                when (response.code) {
                    200 -> {
                        val expiresAt = Rfc3339.parse(Json.string(Json.parseObject(body), "expiresAt"))
                        // There is no cookie here, so the lifetime is based only on expiresAt and
                        // the Date anchor.
                        SessionCheck(SessionState.VALID, expiresAt, null, lifetimeMs(expiresAt, response, null))
                    }
                    // The error field is read from the 401 body when it parses as JSON.
                    401 -> SessionCheck(
                        SessionState.INVALID,
                        null,
                        Json.string(Json.parseObject(body), "error")
                    )
                    else -> SessionCheck(SessionState.ERROR, null, "http ${response.code}")
                }
            }
        } catch (e: Exception) {
            SessionCheck(SessionState.ERROR, null, e.javaClass.simpleName)
        }
    }

    // -- preflight internals ----------------------------------------------------

    /**
     * Authenticated preflight: posts the client identity to the session endpoint with the
     * display key as a Bearer header.
     */
    private fun establish(client: OkHttpClient, config: DisplayConfig, displayKey: String): Result {
        // linkedMapOf keeps insertion order, and schema versions are sorted, so the request body
        // is built in a fixed order on every call.
        val requestBody = linkedMapOf<String, Any?>(
            "configId" to config.configId,
            "revision" to config.revision,
            "screenSlug" to config.screen.slug,
            "client" to linkedMapOf(
                "app" to APP_ID,
                "version" to appVersion,
                "schemaVersions" to ContractConstants.SUPPORTED_SCHEMA_VERSIONS.toList().sorted(),
                "capabilities" to ContractConstants.CLIENT_CAPABILITIES_V1.toList()
            )
        )
        val request = Request.Builder()
            .url(config.derived.sessionUrl)
            .header("Authorization", "Bearer $displayKey")
            .header("Accept", "application/json")
            .header("User-Agent", userAgent)
            .post(Json.write(requestBody).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        client.newCall(request).execute().use { response ->
            val body = readBounded(response)
            // parsed is null when the body is not a JSON object. That flag feeds the classifier
            // and the "non-JSON response" detail below.
            val parsed = Json.parseObject(body)
            val status = response.code
            val error = Json.string(parsed, "error")

            // Only a 404 consults the version endpoint before classification.
            val hostReachable = if (status == 404) versionEndpointOk(client, config) else null
            // hostReachable is null for every status except 404. There it tells the classifier
            // whether the host itself answers.
            val preflightCode = FailureClassifier.fromSessionResponse(status, parsed != null, hostReachable)
            if (preflightCode != PreflightCode.OK) {
                // Only a plain number of seconds is kept. An HTTP-date form or a missing header
                // gives null.
                val retryAfter = response.header("Retry-After")?.trim()?.toLongOrNull()
                // A 404 gets no "non-JSON" detail because its meaning comes from the version check
                // instead.
                val detail = if (parsed == null && status != 404) "non-JSON response" else null
                return Result(
                    code = preflightCode, httpStatus = status, serverError = error,
                    detail = detail, retryAfterSeconds = retryAfter
                )
            }

            // An OK classification still becomes SERVER_ERROR when no usable session cookie is
            // present, so an OK result always carries a cookie.
            val cookie = SessionCookie.fromSetCookieHeaders(response.headers("Set-Cookie"))
                ?: return Result(
                    code = PreflightCode.SERVER_ERROR, httpStatus = status,
                    serverError = null, detail = "no session cookie in response"
                )
            val expiresAt = Rfc3339.parse(Json.string(parsed, "expiresAt"))
            // Warnings are only attached on this success path, which is why they are empty on
            // every failure result.
            return Result(
                code = PreflightCode.OK,
                httpStatus = status,
                serverError = error,
                cookie = cookie,
                expiresAtEpochMs = expiresAt,
                lifetimeMs = lifetimeMs(expiresAt, response, cookie.maxAgeSeconds),
                warnings = warningsOf(parsed)
            )
        }
    }

    /**
     * Session lifetime from JSON `expiresAt` and any cookie `Max-Age`, computed by
     * [SessionRenewal] with the response's `Date` header as anchor when it can be read.
     */
    private fun lifetimeMs(expiresAtEpochMs: Long?, response: Response, cookieMaxAgeSeconds: Long?): Long? {
        // A missing Date header gives a null anchor, and a parse exception is also turned into
        // null, so a bad header never fails the preflight.
        val dateAnchor = try {
            response.headers.getDate("Date")?.time
        } catch (_: Exception) {
            null
        }
        return SessionRenewal.lifetimeMs(
            expiresAtEpochMs, dateAnchor, System.currentTimeMillis(), cookieMaxAgeSeconds
        )
    }

    /**
     * Checks that `/api/version` on the configured host answers 200. Any other answer or a
     * transport failure yields false.
     */
    private fun versionEndpointOk(client: OkHttpClient, config: DisplayConfig): Boolean {
        // This uses the same client as the session call, so the same DNS policy applies and a
        // redirect counts as failure.
        val request = Request.Builder()
            .url("${config.derived.baseUrl}/api/version")
            .header("Accept", "application/json")
            .header("User-Agent", userAgent)
            .get()
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                response.code == 200
            }
        } catch (_: Exception) {
            false
        }
    }

    /** Anonymous probe: no credential is sent; checks that the display page answers with HTML. */
    private fun probeAnonymous(client: OkHttpClient, config: DisplayConfig): Result {
        val request = Request.Builder()
            .url(config.derived.displayUrl)
            .header("Accept", "text/html")
            .header("User-Agent", userAgent)
            .get()
            .build()
        // Redirects are not followed, so a 3xx lands in the final SERVER_ERROR branch.
        return client.newCall(request).execute().use { response ->
            val status = response.code
            val contentType = response.header("Content-Type").orEmpty()
            readBounded(response) // drain the small body before closing
            val code = when {
                // Examples: 200 with "text/html; charset=utf-8" gives OK, 200 with
                // application/json gives SERVER_ERROR, and 403 gives AUTH_FAILURE.
                status in 200..299 && contentType.contains("text/html", ignoreCase = true) -> PreflightCode.OK
                status in 200..299 -> PreflightCode.SERVER_ERROR // not the display page
                status == 401 || status == 403 -> PreflightCode.AUTH_FAILURE
                else -> PreflightCode.SERVER_ERROR
            }
            Result(
                code = code,
                httpStatus = status,
                detail = when {
                    code == PreflightCode.AUTH_FAILURE -> "anonymous"
                    // This branch must come before the generic SERVER_ERROR branch below.
                    // Otherwise a 404 or 500 would be reported as "display page is not HTML". A
                    // non-2xx status other than 404 gets a null detail.
                    code == PreflightCode.SERVER_ERROR && status !in 200..299 -> when (status) {
                        404 -> "display page not found"
                        else -> null
                    }
                    code == PreflightCode.SERVER_ERROR -> "display page is not HTML"
                    else -> null
                },
                anonymous = true
            )
        }
    }

    /**
     * A response with no body gives an empty string, which the JSON parsing treats like any other
     * unparseable text.
     */
    private fun readBounded(response: Response): String {
        val body = response.body ?: return ""
        return body.byteStream().use { stream -> readBounded(stream, MAX_BODY_BYTES) }
    }

    /**
     * Each read asks for no more than the bytes still allowed, so the output never exceeds limit.
     * For example, a 100 KiB body stops at 65536 bytes, and that truncated text is what gets
     * parsed. A multi-byte UTF-8 character cut at the limit decodes as a replacement character.
     */
    private fun readBounded(input: InputStream, limit: Int): String {
        val buffer = ByteArray(8192)
        val out = ByteArrayOutputStream()
        while (out.size() < limit) {
            val read = input.read(buffer, 0, minOf(buffer.size, limit - out.size()))
            // A read of -1 means end of stream. A zero-length request cannot happen because the
            // loop only runs while room remains.
            if (read < 0) break
            out.write(buffer, 0, read)
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    companion object {
        /** Client identity sent with the session request. */
        const val APP_ID = "com.selbelia.mntdisplay"
        // Session-create warning that marks the config revision as superseded.
        const val WARNING_REVISION_SUPERSEDED = "CONFIG_REVISION_SUPERSEDED"
        /**
         * A null body, a missing key or a non-list value gives an empty list. Non-strings and
         * blank entries are dropped and duplicates removed in first-seen order, so ["A", "", 5,
         * "A"] becomes ["A"].
         */
        fun warningsOf(body: Map<String, Any?>?): List<String> =
            (body?.get("warnings") as? List<*>)?.filterIsInstance<String>()?.filter { it.isNotBlank() }
                ?.distinct().orEmpty()
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * This 64 KiB cap applies to every response body read by this client.
         */
        private const val MAX_BODY_BYTES = 64 * 1024
    }
}
