/*
 * Queries the ip-api.com JSON endpoint over plain HTTP and turns the reply into an IpLookupResult.
 * Request errors and unsuccessful statuses both become failure results rather than exceptions.
 */
package com.alletro.antivpn.provider;

import com.alletro.antivpn.model.IpLookupResult;

import java.util.concurrent.CompletableFuture;

public final class IpApiProvider implements IpLookupProvider {

    @Override
    public String id() {
        return "IP_API";
    }

    @Override
    public CompletableFuture<IpLookupResult> lookup(String ip, int timeoutSeconds) {
        String url = "http://ip-api.com/json/" + ip
            + "?fields=status,message,country,countryCode,proxy,hosting,query,as,isp,mobile";
        return HttpJsonUtil.get(url, timeoutSeconds)
            .thenApply(body -> parse(ip, body))
            .exceptionally(ex -> IpLookupResult.failure(ip, id(), ex.getMessage()));
    }

    private IpLookupResult parse(String ip, String body) {
        String status = HttpJsonUtil.jsonString(body, "status");
        // Any status other than success, compared without regard to case, yields a failure
        // carrying the reply's message text.
        if (!"success".equalsIgnoreCase(status)) {
            return IpLookupResult.failure(ip, id(), HttpJsonUtil.jsonString(body, "message"));
        }
        boolean proxy = HttpJsonUtil.jsonBoolean(body, "proxy");
        boolean hosting = HttpJsonUtil.jsonBoolean(body, "hosting");
        // The reply has one proxy flag, so it fills both vpn and proxy, and tor is always false.
        // The risk score is fixed at 85 if proxy or hosting is set, otherwise 0. The echoed query
        // address is used unless it is blank.
        return new IpLookupResult(
            true,
            HttpJsonUtil.jsonString(body, "query").isBlank() ? ip : HttpJsonUtil.jsonString(body, "query"),
            proxy,
            proxy,
            false,
            hosting,
            proxy || hosting ? 85 : 0,
            HttpJsonUtil.normalizeCountry(HttpJsonUtil.jsonString(body, "countryCode")),
            HttpJsonUtil.jsonString(body, "country"),
            HttpJsonUtil.normalizeAsn(HttpJsonUtil.jsonString(body, "as")),
            HttpJsonUtil.jsonString(body, "isp"),
            id(),
            ""
        );
    }
}
