/*
 * Queries IPQualityScore with the key in the URL path and maps its JSON reply to an
 * IpLookupResult. Without a key it returns an already completed failure and sends no request;
 * request errors and unsuccessful replies also become failures.
 */
package com.alletro.antivpn.provider;

import com.alletro.antivpn.model.IpLookupResult;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public final class IpQualityScoreProvider implements IpLookupProvider {

    private final String apiKey;

    public IpQualityScoreProvider(String apiKey) {
        this.apiKey = apiKey == null ? "" : apiKey.trim();
    }

    @Override
    public String id() {
        return "IP_QUALITY_SCORE";
    }

    @Override
    public CompletableFuture<IpLookupResult> lookup(String ip, int timeoutSeconds) {
        if (apiKey.isBlank()) {
            return CompletableFuture.completedFuture(
                IpLookupResult.failure(ip, id(), "API key is required for " + id())
            );
        }
        // Both key and address are URL-encoded because each forms a path segment.
        String url = "https://ipqualityscore.com/api/json/ip/"
            + URLEncoder.encode(apiKey, StandardCharsets.UTF_8)
            + "/" + URLEncoder.encode(ip, StandardCharsets.UTF_8)
            + "?strictness=1&allow_public_access_points=true&fast=true";
        return HttpJsonUtil.get(url, timeoutSeconds)
            .thenApply(body -> parse(ip, body))
            .exceptionally(ex -> IpLookupResult.failure(ip, id(), ex.getMessage()));
    }

    private IpLookupResult parse(String ip, String body) {
        // A false success flag yields a failure with the reply's message.
        if (!HttpJsonUtil.jsonBoolean(body, "success")) {
            return IpLookupResult.failure(ip, id(), HttpJsonUtil.jsonString(body, "message"));
        }
        boolean proxy = HttpJsonUtil.jsonBoolean(body, "proxy");
        boolean vpn = HttpJsonUtil.jsonBoolean(body, "vpn");
        boolean tor = HttpJsonUtil.jsonBoolean(body, "tor");
        // The hosting flag here comes from active_vpn or active_tor, not from a separate hosting
        // field.
        boolean hosting = HttpJsonUtil.jsonBoolean(body, "active_vpn")
            || HttpJsonUtil.jsonBoolean(body, "active_tor");
        // The provider's fraud score passes through unchanged as the risk score, with 0 as the
        // fallback given to jsonInt.
        int fraudScore = HttpJsonUtil.jsonInt(body, "fraud_score", 0);
        return new IpLookupResult(
            true,
            ip,
            vpn,
            proxy,
            tor,
            hosting,
            fraudScore,
            HttpJsonUtil.normalizeCountry(HttpJsonUtil.jsonString(body, "country_code")),
            HttpJsonUtil.jsonString(body, "country"),
            HttpJsonUtil.normalizeAsn(HttpJsonUtil.jsonString(body, "ASN")),
            HttpJsonUtil.jsonString(body, "ISP"),
            id(),
            ""
        );
    }
}
