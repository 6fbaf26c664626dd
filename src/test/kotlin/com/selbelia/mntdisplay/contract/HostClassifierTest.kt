/*
 * Checks HostClassifier against a table of host strings and their expected classes, then checks
 * IPv6 parsing, canonical IPv6 text and address locality. classifiesHosts collects every mismatch
 * into one list before asserting, so one run reports all wrong rows instead of stopping at the
 * first. The second test passes parseIpv6 results straight into canonicalIpv6Text and
 * isAddressLocal, so it relies on parseIpv6 accepting each literal it is given.
 */
package com.selbelia.mntdisplay.contract

import com.selbelia.mntdisplay.contract.HostClass.INVALID
import com.selbelia.mntdisplay.contract.HostClass.LINK_LOCAL
import com.selbelia.mntdisplay.contract.HostClass.LOCAL_HOSTNAME
import com.selbelia.mntdisplay.contract.HostClass.LOOPBACK
import com.selbelia.mntdisplay.contract.HostClass.PRIVATE
import com.selbelia.mntdisplay.contract.HostClass.PUBLIC_ADDRESS
import com.selbelia.mntdisplay.contract.HostClass.PUBLIC_HOSTNAME
import com.selbelia.mntdisplay.contract.HostClass.UNIQUE_LOCAL
import org.junit.Assert.assertEquals
import org.junit.Test

class HostClassifierTest {

    @Test
    fun classifiesHosts() {
        val expected = mapOf(
            "127.0.0.1" to LOOPBACK, "::1" to LOOPBACK,
            "10.0.0.1" to PRIVATE, "172.16.0.1" to PRIVATE, "172.31.255.255" to PRIVATE, "192.168.1.10" to PRIVATE,
            "169.254.10.1" to LINK_LOCAL, "fe80::1" to LINK_LOCAL, "febf::1" to LINK_LOCAL,
            "fc00::1" to UNIQUE_LOCAL, "FDFF:0:0:0:0:0:0:1" to UNIQUE_LOCAL,
            "172.32.0.1" to PUBLIC_ADDRESS, "8.8.8.8" to PUBLIC_ADDRESS, "fec0::1" to PUBLIC_ADDRESS,
            "2001:db8::1" to PUBLIC_ADDRESS, "::1.2.3.4" to PUBLIC_ADDRESS,
            "localhost" to LOCAL_HOSTNAME, "tv.local" to LOCAL_HOSTNAME, "Printer.LAN" to LOCAL_HOSTNAME,
            "box.internal" to LOCAL_HOSTNAME, "nas.home.arpa" to LOCAL_HOSTNAME, "pi.localdomain" to LOCAL_HOSTNAME,
            "mnt.example.com" to PUBLIC_HOSTNAME, "notlocal" to PUBLIC_HOSTNAME, "tv.local.example.com" to PUBLIC_HOSTNAME,
            "" to INVALID, "192.168.01.10" to INVALID, "3232235786" to INVALID, "1.2.3" to INVALID,
            "0x7f.0.0.1" to INVALID, "256.1.1.1" to INVALID, "[::1]" to INVALID, "fe80::1%eth0" to INVALID,
            "1::2::3" to INVALID, "1:2:3:4:5:6:7" to INVALID, "1:2:3:4:5:6:7:8:9" to INVALID, "1.2.3.4::" to INVALID,
            "-tv.example.com" to INVALID, "a..b" to INVALID, "a_b.example" to INVALID, "bücher.de" to INVALID,
            "x".repeat(64) + ".com" to INVALID,
        )
        // takeIf keeps only a wrong result. A matching row yields null, which mapNotNull drops, so
        // failures holds just the mismatching hosts with both classes.
        val failures = expected.mapNotNull { (host, cls) ->
            HostClassifier.classify(host).takeIf { it != cls }?.let { "$host: expected $cls, got $it" }
        }
        // Comparing with an empty list makes the assertion message print every failure line at
        // once.
        assertEquals(emptyList<String>(), failures)
    }

    @Test
    fun canonicalIpv6TextAndAddressLocality() {
        // The !! throws if parseIpv6 rejects the text, so the test fails before any canonical form
        // is compared.
        fun canonical(text: String) = HostClassifier.canonicalIpv6Text(HostClassifier.parseIpv6(text)!!)
        // The result is lowercase with no leading zeros. When two zero runs have the same length,
        // only the first is shortened: 2001:db8:0:0:1:0:0:1 has two runs of two groups, and the
        // first becomes ::.
        assertEquals("2001:db8::1:0:0:1", canonical("2001:0DB8:0:0:1:0:0:1"))
        // This address has a two-group zero run and a three-group zero run. The longer run wins,
        // giving 1:0:0:2::3.
        assertEquals("1:0:0:2::3", canonical("1:0:0:2:0:0:0:3"))
        // A single zero group is written as 0 and is not shortened to ::.
        assertEquals("2001:db8:0:1:1:1:1:1", canonical("2001:db8:0:1:1:1:1:1"))
        assertEquals("::", canonical("0:0:0:0:0:0:0:0"))
        assertEquals("fe80::", canonical("fe80:0:0:0:0:0:0:0"))
        // A dotted IPv4 tail is parsed into the last two groups and printed back as hex: 192.168
        // becomes c0a8 and 1.1 becomes 101.
        assertEquals("::ffff:c0a8:101", canonical("::ffff:192.168.1.1"))

        // toByte wraps values above 127, so 192 and 168 are stored as negative bytes.
        val v4 = { a: Int, b: Int, c: Int, d: Int -> byteArrayOf(a.toByte(), b.toByte(), c.toByte(), d.toByte()) }
        assertEquals(true, HostClassifier.isAddressLocal(v4(192, 168, 1, 1)))
        assertEquals(false, HostClassifier.isAddressLocal(v4(8, 8, 8, 8)))
        assertEquals(true, HostClassifier.isAddressLocal(HostClassifier.parseIpv6("::1")!!))
        assertEquals(false, HostClassifier.isAddressLocal(HostClassifier.parseIpv6("2001:db8::1")!!))
        // Five bytes is neither the IPv4 nor the IPv6 length, and such an address counts as not
        // local.
        assertEquals(false, HostClassifier.isAddressLocal(ByteArray(5)))
    }
}
