/*
 * Holds the fixed values of the display contract: the config format name and supported schema
 * versions, and the size, depth and integer limits. It also holds the hosted URL template and
 * session paths, the PIN hashing bounds, and allowlists for client capabilities, local hostname
 * suffixes and YouTube resource origins. The object only declares values and checks nothing
 * itself.
 */
package com.selbelia.mntdisplay.contract

/**
 * Contract constants: limits, canonical names and allowlists.
 */
object ContractConstants {
    const val CONTRACT_VERSION = "1.1.0"

    const val FORMAT = "selbelia.mnt-display.config"
    const val SCHEMA_VERSION = 1
    /**
     * This set holds only SCHEMA_VERSION, so 1 is the sole accepted schema version.
     */
    val SUPPORTED_SCHEMA_VERSIONS = setOf(SCHEMA_VERSION)

    /**
     * 65,536 bytes is 64 KiB.
     */
    const val MAX_FILE_BYTES = 65_536
    const val MAX_JSON_DEPTH = 32
    /**
     * 2^53 - 1 is the largest integer that a double holds exactly, the same as JavaScript's
     * Number.MAX_SAFE_INTEGER.
     */
    const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L
    const val MAX_ALLOWED_RESOURCE_ORIGINS = 32

    // Hosted URL templates and session API paths.
    const val HOSTED_DOMAIN = "hosted-display.example"
    /**
     * The {siteId} token matches CLOUDLINK_SITE_ID_PLACEHOLDER, and the path ends with BASE_PATH.
     */
    const val CLOUDLINK_TEMPLATE = "https://{siteId}.hosted-display.example/mnt"
    const val CLOUDLINK_SITE_ID_PLACEHOLDER = "{siteId}"
    const val BASE_PATH = "/mnt"
    const val DISPLAY_PATH_PREFIX = "/fullscreen-display-"
    const val SESSION_PATH = "/api/display/v1/session"
    const val SESSION_COOKIE_NAME = "mnt_display_session"

    // Display credential and PIN hashing parameters.
    const val DISPLAY_AUTH_TYPE = "mnt-display-key-v1"

    /**
     * PBKDF2 with HMAC-SHA256 as the PRF.
     */
    const val PIN_ALGORITHM = "pbkdf2-hmac-sha256"
    const val PIN_LENGTH = 4
    const val PIN_SALT_MIN_BYTES = 16
    const val PIN_SALT_MAX_BYTES = 64
    /**
     * PIN_ITERATIONS_DEFAULT (100,000) lies within this 50,000 to 1,000,000 range.
     */
    const val PIN_ITERATIONS_MIN = 50_000
    const val PIN_ITERATIONS_MAX = 1_000_000
    const val PIN_ITERATIONS_DEFAULT = 100_000
    /**
     * 32 bytes equals the SHA-256 output length.
     */
    const val PIN_HASH_BYTES = 32

    // Client capabilities v1.
    val CLIENT_CAPABILITIES_V1: Set<String> = setOf(
        "display.session.v1",
        "anonymous-screen",
        "media.mp4",
        "media.youtube",
        "sse",
    )

    // Local-hostname suffixes.
    val LOCAL_HOSTNAME_SUFFIXES: List<String> = listOf(".local", ".lan", ".internal", ".home.arpa", ".localdomain")

    // YouTube resource origin patterns.
    val YOUTUBE_ORIGIN_PATTERNS: List<String> = listOf(
        "https://www.youtube.com",
        "https://www.youtube-nocookie.com",
        "https://*.ytimg.com",
        "https://*.googlevideo.com",
        "https://*.gstatic.com",
        "https://*.googleapis.com",
        "https://*.ggpht.com",
        "https://www.google.com",
        "https://*.youtube.com",
    )
}
