/*
 * Checks OriginPolicy.decide. It judges a URL the display page requests against the base origin,
 * the extra allowed origins and a video-host switch, and it answers main-frame navigations and
 * sub-resources differently. check records only mismatches in the shared failures list, and the
 * single assertion after all check calls reports them together, so new rows must be checked before
 * it. The last asserts cover originOf, which reduces a URL to scheme, lowercase host and
 * non-default port.
 */
package com.selbelia.mntdisplay.contract

import com.selbelia.mntdisplay.contract.OriginDecision.ALLOW
import com.selbelia.mntdisplay.contract.OriginDecision.BLOCK_HTTP_DOWNGRADE
import com.selbelia.mntdisplay.contract.OriginDecision.BLOCK_MAIN_FRAME_ORIGIN
import com.selbelia.mntdisplay.contract.OriginDecision.BLOCK_SCHEME
import com.selbelia.mntdisplay.contract.OriginDecision.BLOCK_SUBRESOURCE_ORIGIN
import org.junit.Assert.assertEquals
import org.junit.Test

class OriginPolicyTest {

    /**
     * JUnit 4 makes a new test instance per test method, so this list starts empty in each test.
     */
    private val failures = mutableListOf<String>()

    /** Each row is "M url" (main frame) or "S url" (sub-resource) with the expected decision. */
    private fun check(base: String, allowed: List<String>, youTube: Boolean, vararg rows: Pair<String, OriginDecision>) {
        for ((row, expected) in rows) {
            // row[0] picks the frame kind, and substring(2) skips that letter and the space after
            // it.
            val got = OriginPolicy.decide(row.substring(2), base, allowed, youTube, isMainFrame = row[0] == 'M')
            if (got != expected) failures += "$base yt=$youTube $row: expected $expected, got $got"
        }
    }

    @Test
    fun decisions() {
        // Main frames may only go to the base origin itself. Host case and the default port are
        // ignored, but user info blocks the URL. Sub-resources may also use data:, blob:, the
        // allowed list and, with the switch on, the exact video hosts. A changed port or a string
        // with no scheme is off-origin, javascript: is a bad scheme, and http against an https
        // origin is a downgrade.
        check(
            "https://mnt.example.com", listOf("https://cdn.example.com"), true,
            "M https://MNT.example.com:443/mnt/fullscreen-display-lobby?x#y" to ALLOW,
            "M https://cdn.example.com/" to BLOCK_MAIN_FRAME_ORIGIN,
            "M https://www.youtube.com/embed/x" to BLOCK_MAIN_FRAME_ORIGIN,
            "M https://user@mnt.example.com/" to BLOCK_MAIN_FRAME_ORIGIN,
            "M http://mnt.example.com/" to BLOCK_HTTP_DOWNGRADE,
            "M data:text/html,hi" to BLOCK_SCHEME,
            "S javascript:alert(1)" to BLOCK_SCHEME,
            "S data:image/png;base64,AA==" to ALLOW,
            "S blob:https://mnt.example.com/1" to ALLOW,
            "S https://mnt.example.com/mnt/api/display/v1/session" to ALLOW,
            "S https://cdn.example.com/lib.js" to ALLOW,
            "S https://cdn.example.com:8443/lib.js" to BLOCK_SUBRESOURCE_ORIGIN,
            "S http://cdn.example.com/lib.js" to BLOCK_HTTP_DOWNGRADE,
            "S https://evil.example.com/x" to BLOCK_SUBRESOURCE_ORIGIN,
            "S https://i.ytimg.com/vi/x.jpg" to ALLOW,
            "S https://www.youtube.com/embed/x" to ALLOW,
            "S https://ytimg.com/x" to BLOCK_SUBRESOURCE_ORIGIN,
            "S https://i.ytimg.com:8443/x" to BLOCK_SUBRESOURCE_ORIGIN,
            "S mnt.example.com/x" to BLOCK_SUBRESOURCE_ORIGIN,
        )
        // With the switch off and no allowed origins, the same thumbnail host that passed above is
        // blocked.
        check("https://mnt.example.com", emptyList(), false, "S https://i.ytimg.com/vi/x.jpg" to BLOCK_SUBRESOURCE_ORIGIN)
        // Under an http base, a main frame to an allowed http origin is still reported as a
        // downgrade, and https on the base host is a different origin. An http sub-resource
        // outside the allowed list is a downgrade rather than an origin block.
        check(
            "http://192.168.1.10:8787", listOf("http://192.168.1.11:8080", "https://cdn.example.com"), true,
            "M http://192.168.1.10:8787/mnt/x" to ALLOW,
            "M http://192.168.1.11:8080/" to BLOCK_HTTP_DOWNGRADE,
            "M https://192.168.1.10:8787/" to BLOCK_MAIN_FRAME_ORIGIN,
            "S http://192.168.1.11:8080/a.png" to ALLOW,
            "S http://192.168.1.12/a.png" to BLOCK_HTTP_DOWNGRADE,
            "S http://i.ytimg.com/x" to BLOCK_HTTP_DOWNGRADE,
            "S https://cdn.example.com/x" to ALLOW,
        )
        // IPv6 hosts are compared after canonicalisation, so an expanded, uppercase form equals
        // the short base.
        check("http://[fd00::1]:8787", emptyList(), false, "M http://[FD00:0:0::1]:8787/x" to ALLOW)
        // An empty base matches nothing, so even an ordinary https main frame is blocked.
        check("", emptyList(), false, "M https://mnt.example.com/" to BLOCK_MAIN_FRAME_ORIGIN)
        assertEquals(emptyList<String>(), failures)

        // Port 443, the path, the query and the host's letter case are all dropped.
        assertEquals("https://mnt.example.com", OriginPolicy.originOf("https://MNT.example.com:443/x?y"))
        assertEquals("http://[fd00::1]:8787", OriginPolicy.originOf("http://[FD00:0::1]:8787/"))
        // A data: URL has no host, so it has no origin and originOf gives null.
        assertEquals(null, OriginPolicy.originOf("data:text/plain,x"))
    }
}
