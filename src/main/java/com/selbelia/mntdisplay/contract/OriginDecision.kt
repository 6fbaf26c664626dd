/*
 * Outcome of an origin check: allow, or which rule blocked it.
 */
package com.selbelia.mntdisplay.contract

enum class OriginDecision {
    ALLOW,
    BLOCK_MAIN_FRAME_ORIGIN,
    BLOCK_SUBRESOURCE_ORIGIN,
    BLOCK_SCHEME,
    BLOCK_HTTP_DOWNGRADE
}
