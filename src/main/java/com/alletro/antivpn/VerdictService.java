/*
 * Maps one lookup result to an allow or deny verdict using the current blocking settings. Checks
 * run in a fixed order and the first match sets the reason: failure handling, then anonymizer
 * flags, risk score, country and finally ASN.
 */
package com.alletro.antivpn;

import com.alletro.antivpn.model.ConnectionVerdict;
import com.alletro.antivpn.model.GeoMode;
import com.alletro.antivpn.model.IpLookupResult;

public final class VerdictService {
    private final ConfigManager configManager;

    public VerdictService(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public ConnectionVerdict evaluate(IpLookupResult result) {
        // An unsuccessful result is never checked against the flags; it is allowed unless failures
        // are configured to block.
        if (!result.success()) {
            if (configManager.isTreatLookupFailureAsBlock()) {
                return ConnectionVerdict.deny("lookup-failed", result);
            }
            return ConnectionVerdict.allow(result);
        }

        // The order picks the reason when several flags are set: a result flagged both VPN and
        // hosting is denied as "vpn".
        if (configManager.isBlockVpn() && result.vpn()) return ConnectionVerdict.deny("vpn", result);
        if (configManager.isBlockProxy() && result.proxy()) return ConnectionVerdict.deny("proxy", result);
        if (configManager.isBlockTor() && result.tor()) return ConnectionVerdict.deny("tor", result);
        if (configManager.isBlockHosting() && result.hosting()) return ConnectionVerdict.deny("hosting", result);

        int minRisk = configManager.getMinRiskScore();
        // The minimum is inclusive: with min-risk-score 70, a score of 70 is denied and 69 passes.
        if (minRisk >= 0 && result.riskScore() >= minRisk) {
            return ConnectionVerdict.deny("risk-score", result);
        }

        GeoMode geoMode = configManager.getGeoMode();
        String country = result.countryCode();
        // A blank country code skips both country checks, so an unknown country passes even under
        // an allowlist.
        if (geoMode == GeoMode.ALLOWLIST && !country.isBlank() && !configManager.getGeoCountries().contains(country)) {
            return ConnectionVerdict.deny("country-not-allowed", result);
        }
        if (geoMode == GeoMode.BLOCKLIST && !country.isBlank() && configManager.getGeoCountries().contains(country)) {
            return ConnectionVerdict.deny("country-blocked", result);
        }

        GeoMode asnMode = configManager.getAsnMode();
        String asn = result.asn();
        // The comparison is exact, so a match needs the result's ASN in the upper-case,
        // AS-prefixed form that ConfigManager produces.
        if (asnMode == GeoMode.ALLOWLIST && !asn.isBlank() && !configManager.getAsnList().contains(asn)) {
            return ConnectionVerdict.deny("asn-not-allowed", result);
        }
        if (asnMode == GeoMode.BLOCKLIST && !asn.isBlank() && configManager.getAsnList().contains(asn)) {
            return ConnectionVerdict.deny("asn-blocked", result);
        }

        return ConnectionVerdict.allow(result);
    }
}
