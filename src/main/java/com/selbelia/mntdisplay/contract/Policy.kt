package com.selbelia.mntdisplay.contract

/**
 * The config's policy block: preset and http gates, the extra resource origins (canonical origin
 * strings) and whether the YouTube origin set is allowed.
 */
data class Policy(
    val allowCustomPreset: Boolean,
    val allowLocalHttp: Boolean,
    val allowedResourceOrigins: List<String>,
    val allowYouTube: Boolean,
) {
    companion object {
        /** Used for an absent policy block and for each absent member: everything off. */
        val DEFAULT = Policy(
            allowCustomPreset = false,
            allowLocalHttp = false,
            allowedResourceOrigins = emptyList(),
            allowYouTube = false,
        )
    }
}
