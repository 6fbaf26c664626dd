package com.selbelia.mntdisplay.core

import com.selbelia.mntdisplay.contract.HostClassifier
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * A [Dns] that refuses a lookup whose result contains any non-local address
 * when [isLocalHttp] is true, and is a transparent passthrough otherwise.
 */
class LocalOnlyDns(
    private val delegate: Dns,
    private val isLocalHttp: Boolean,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // The delegate runs in both modes, so its lookup failures propagate either way.
        val resolved = delegate.lookup(hostname)
        if (!isLocalHttp) return resolved

        // An empty result is refused rather than returned.
        if (resolved.isEmpty()) {
            throw UnknownHostException("$hostname resolved to no address")
        }
        // A single non-local address rejects the whole result, even when the others are local.
        val nonLocal = resolved.count { !HostClassifier.isAddressLocal(it.address) }
        if (nonLocal > 0) {
            // Report how many of the resolved addresses were not local.
            throw LocalHostResolvedPublicException(hostname, nonLocal)
        }
        return resolved
    }
}
