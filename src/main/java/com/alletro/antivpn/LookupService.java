/*
 * Turns an IP into a verdict by trying, in order, the global enable switch, the whitelist, the
 * cache and then the configured provider. Only successful provider results are stored in
 * CacheManager, so failures are retried on the next connection. lookupOnly shares the cache and
 * provider path but skips the switch, the whitelist and VerdictService, and returns the raw
 * result.
 */
package com.alletro.antivpn;

import com.alletro.antivpn.model.ConnectionVerdict;
import com.alletro.antivpn.model.IpLookupResult;
import com.alletro.antivpn.provider.IpLookupProvider;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class LookupService {
    private final AntiVpnPlugin plugin;
    private final ConfigManager configManager;
    private final CacheManager cacheManager;
    private final VerdictService verdictService;

    public LookupService(AntiVpnPlugin plugin,
                         ConfigManager configManager,
                         CacheManager cacheManager,
                         VerdictService verdictService) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.cacheManager = cacheManager;
        this.verdictService = verdictService;
    }

    public CompletableFuture<ConnectionVerdict> evaluate(String ip, String playerName, UUID uuid) {
        // When disabled, every connection gets an allow verdict with a synthetic result labelled
        // "DISABLED", without touching the cache or the provider.
        if (!configManager.isEnabled()) {
            return CompletableFuture.completedFuture(ConnectionVerdict.allow(new IpLookupResult(
                    true, ip, false, false, false, false, 0, "", "", "", "", "DISABLED", ""
            )));
        }

        // The whitelist is checked before the cache, so whitelisting takes effect even for an
        // address whose cached result would be denied.
        if (plugin.getWhitelistManager().isWhitelisted(ip, uuid, playerName)) {
            return CompletableFuture.completedFuture(ConnectionVerdict.allow(new IpLookupResult(
                    true, ip, false, false, false, false, 0, "", "", "", "", "WHITELIST", ""
            )));
        }

        IpLookupResult cached = cacheManager.get(ip);
        if (cached != null) {
            // Cached data is re-evaluated each time, so changed blocking rules apply to cached
            // addresses without clearing the cache.
            return CompletableFuture.completedFuture(verdictService.evaluate(cached));
        }

        // The provider id and registry are resolved per call, so a reload switches providers from
        // the next lookup on.
        IpLookupProvider provider = plugin.getProviderRegistry().resolve(configManager.getProviderId());
        int timeout = configManager.getLookupTimeoutSeconds();

        return provider.lookup(ip, timeout)
                .thenApply(result -> {
                    if (result.success()) {
                        cacheManager.put(result);
                    }
                    return verdictService.evaluate(result);
                });
    }

    public CompletableFuture<IpLookupResult> lookupOnly(String ip) {
        IpLookupResult cached = cacheManager.get(ip);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        IpLookupProvider provider = plugin.getProviderRegistry().resolve(configManager.getProviderId());
        return provider.lookup(ip, configManager.getLookupTimeoutSeconds())
                .thenApply(result -> {
                    if (result.success()) cacheManager.put(result);
                    return result;
                });
    }
}
