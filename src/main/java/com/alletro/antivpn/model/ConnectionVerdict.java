/*
 * Pairs an allow-or-deny decision with its reason and the lookup behind it; allow always carries
 * an empty reason.
 */
package com.alletro.antivpn.model;

public record ConnectionVerdict(boolean allowed, String reason, IpLookupResult lookup) {

    public static ConnectionVerdict allow(IpLookupResult lookup) {
        return new ConnectionVerdict(true, "", lookup);
    }

    public static ConnectionVerdict deny(String reason, IpLookupResult lookup) {
        return new ConnectionVerdict(false, reason, lookup);
    }
}
