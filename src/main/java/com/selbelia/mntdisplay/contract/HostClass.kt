package com.selbelia.mntdisplay.contract

/**
 * What [HostClassifier.classify] makes of a host. Plain http is only ever allowed for a host whose
 * class [isDeterministicallyLocal]: one that cannot name a public machine.
 */
enum class HostClass(val isDeterministicallyLocal: Boolean) {
    /** 127.0.0.0/8 or ::1. */
    LOOPBACK(true),
    /** 10.0.0.0/8, 172.16.0.0/12 or 192.168.0.0/16. */
    PRIVATE(true),
    /** 169.254.0.0/16 or fe80::/10. */
    LINK_LOCAL(true),
    /** fc00::/7. */
    UNIQUE_LOCAL(true),
    /** localhost, or a name ending in one of ContractConstants.LOCAL_HOSTNAME_SUFFIXES. */
    LOCAL_HOSTNAME(true),
    /** Any other IPv4 or IPv6 literal. */
    PUBLIC_ADDRESS(false),
    /** Any other hostname. */
    PUBLIC_HOSTNAME(false),
    /** Neither a canonical IPv4 literal, an IPv6 literal without brackets nor an ASCII hostname. */
    INVALID(false),
}
