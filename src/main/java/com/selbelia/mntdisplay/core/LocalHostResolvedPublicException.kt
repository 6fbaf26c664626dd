package com.selbelia.mntdisplay.core

import java.net.UnknownHostException

/**
 * [UnknownHostException] subtype thrown when a host used for local HTTP
 * resolves to one or more non-local addresses, so callers can tell it apart
 * from a host that merely failed to resolve.
 */
class LocalHostResolvedPublicException(host: String, val offendingCount: Int) :
    UnknownHostException("$host resolved to $offendingCount non-local address(es); local HTTP refused")
