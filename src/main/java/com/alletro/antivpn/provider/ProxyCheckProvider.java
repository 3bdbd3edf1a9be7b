/*
 * Queries proxycheck.io with the address and key in the URL and maps the reply to an
 * IpLookupResult. A blank key gives an immediate failure without a request, and request errors
 * become failure results.
 */
package com.alletro.antivpn.provider;

import com.alletro.antivpn.model.IpLookupResult;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public final class ProxyCheckProvider implements IpLookupProvider {

    private final String apiKey;

    public ProxyCheckProvider(String apiKey) {
        this.apiKey = apiKey == null ? "" : apiKey.trim();
    }

    @Override
    public String id() {
        return "PROXYCHECK";
    }

    @Override
    public CompletableFuture<IpLookupResult> lookup(String ip, int timeoutSeconds) {
        if (apiKey.isBlank()) {
            return CompletableFuture.completedFuture(
                IpLookupResult.failure(ip, id(), "API key is required for " + id())
            );
        }
        String url = "https://proxycheck.io/v2/" + URLEncoder.encode(ip, StandardCharsets.UTF_8)
            + "?key=" + URLEncoder.encode(apiKey, StandardCharsets.UTF_8) + "&vpn=1&asn=1";
        return HttpJsonUtil.get(url, timeoutSeconds)
            .thenApply(body -> parse(ip, body))
            .exceptionally(ex -> IpLookupResult.failure(ip, id(), ex.getMessage()));
    }

    private IpLookupResult parse(String ip, String body) {
        // An error or denied status (a bad key, an exceeded quota) is a failure, however the JSON is spaced.
        String status = HttpJsonUtil.jsonString(body, "status");
        // Only these two exact lower-case statuses count as failures; any other status value goes
        // on to parsing.
        if (status.equals("error") || status.equals("denied")) {
            return IpLookupResult.failure(ip, id(), HttpJsonUtil.jsonString(body, "message"));
        }
        // The response nests the details under the queried IP; read fields from that part onward
        int ipIndex = body.indexOf("\"" + ip + "\"");
        // When the quoted address appears, fields before its first occurrence are ignored; when it
        // does not, the whole body is searched.
        String section = ipIndex >= 0 ? body.substring(ipIndex) : body;
        boolean proxy = HttpJsonUtil.jsonBoolean(section, "proxy");
        // The type text is lower-cased and searched for substrings, so a type of "VPN" sets vpn
        // only, while one containing "hosting" or "datacenter" sets the hosting flag.
        String type = HttpJsonUtil.jsonString(section, "type").toLowerCase();
        boolean tor = type.contains("tor");
        // The risk score is 90 when proxy is set and 0 otherwise, and the ISP field is filled from
        // the reply's provider value.
        return new IpLookupResult(
            true,
            ip,
            type.contains("vpn"),
            proxy,
            tor,
            type.contains("hosting") || type.contains("datacenter"),
            proxy ? 90 : 0,
            HttpJsonUtil.normalizeCountry(HttpJsonUtil.jsonString(section, "isocode")),
            HttpJsonUtil.jsonString(section, "country"),
            HttpJsonUtil.normalizeAsn(HttpJsonUtil.jsonString(section, "asn")),
            HttpJsonUtil.jsonString(section, "provider"),
            id(),
            ""
        );
    }
}
