/*
 * Thread-safe counters for lookups, allowed and blocked connections, plus a per-reason block
 * count, updated from asynchronous login threads and scheduler tasks. Values live only in memory
 * and start at zero with each new instance.
 */
package com.alletro.antivpn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class StatsService {
    private final AtomicLong lookups = new AtomicLong();
    private final AtomicLong allowed = new AtomicLong();
    private final AtomicLong blocked = new AtomicLong();
    private final Map<String, AtomicLong> blockedByReason = new ConcurrentHashMap<>();

    public void incrementLookups() {
        lookups.incrementAndGet();
    }

    public void incrementAllowed() {
        allowed.incrementAndGet();
    }

    public void incrementBlocked() {
        blocked.incrementAndGet();
    }

    public void incrementReason(String reason) {
        // computeIfAbsent creates the counter atomically on the first block for a reason, so
        // concurrent first increments are not lost.
        blockedByReason.computeIfAbsent(reason, key -> new AtomicLong()).incrementAndGet();
    }

    public long getLookups() {
        return lookups.get();
    }

    public long getAllowed() {
        return allowed.get();
    }

    public long getBlocked() {
        return blocked.get();
    }

    /**
     * Returns the live map, not a snapshot, so readers see later increments.
     */
    public Map<String, AtomicLong> getBlockedByReason() {
        return blockedByReason;
    }
}
