/*
 * Keeps successful lookup results per IP address in a concurrent map with a per-entry expiry time,
 * so repeated connections from one address skip the provider. Entries expire lazily: they are
 * removed only when read after their deadline or when clear is called.
 */
package com.alletro.antivpn;

import com.alletro.antivpn.model.IpLookupResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheManager {
    private final ConfigManager configManager;
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    public CacheManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public IpLookupResult get(String ip) {
        CacheEntry entry = cache.get(ip);
        if (entry == null) return null;
        // The comparison is strict less-than, so an entry is still served at the exact millisecond
        // of its deadline.
        if (entry.expiresAt < System.currentTimeMillis()) {
            cache.remove(ip);
            return null;
        }
        return entry.result;
    }

    public void put(IpLookupResult result) {
        // The TTL is read at insert time. With the default 120 minutes an entry lives 7,200,000
        // ms, and later config changes don't alter entries already stored.
        long ttlMillis = configManager.getCacheMinutes() * 60_000L;
        cache.put(result.ip(), new CacheEntry(result, System.currentTimeMillis() + ttlMillis));
    }

    /**
     * Returns how many entries were held just before clearing.
     */
    public int clear() {
        int size = cache.size();
        cache.clear();
        return size;
    }

    public int size() {
        return cache.size();
    }

    private record CacheEntry(IpLookupResult result, long expiresAt) {
    }
}
