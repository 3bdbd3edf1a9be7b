/*
 * Maps upper-cased provider ids to the three built-in lookup providers and resolves a configured
 * id to one of them. Both keyed providers share the settings.api-key value.
 */
package com.alletro.antivpn.provider;

import com.alletro.antivpn.AntiVpnPlugin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ProviderRegistry {

    private final Map<String, IpLookupProvider> providers = new HashMap<>();

    public ProviderRegistry(AntiVpnPlugin plugin) {
        register(new IpApiProvider());
        String apiKey = plugin.getConfig().getString("settings.api-key", "");
        register(new ProxyCheckProvider(apiKey));
        register(new IpQualityScoreProvider(apiKey));
    }

    private void register(IpLookupProvider provider) {
        providers.put(provider.id().toUpperCase(Locale.ROOT), provider);
    }

    /**
     * Matching ignores case, so "proxycheck" finds PROXYCHECK; null, blank or unknown ids all fall
     * back to the IP_API provider.
     */
    public IpLookupProvider resolve(String providerId) {
        if (providerId == null || providerId.isBlank()) {
            return providers.get("IP_API");
        }
        return providers.getOrDefault(providerId.toUpperCase(Locale.ROOT), providers.get("IP_API"));
    }
}
