/*
 * Immutable result of one IP check: threat flags, a risk score, location and network details, the
 * provider id and an error text.
 */
package com.alletro.antivpn.model;

public record IpLookupResult(
    boolean success,
    String ip,
    boolean vpn,
    boolean proxy,
    boolean tor,
    boolean hosting,
    int riskScore,
    String countryCode,
    String country,
    String asn,
    String isp,
    String provider,
    String error
) {

    /**
     * A failure has every flag false, a score of 0 and empty location and network fields; only ip,
     * provider and error carry data.
     */
    public static IpLookupResult failure(String ip, String provider, String error) {
        return new IpLookupResult(false, ip, false, false, false, false, 0, "", "", "", "", provider, error);
    }
}
