// Stand-in for the host's Bukkit API: only the members the plug-in calls.
package org.bukkit.event;

/** Handlers run in this order, lowest first. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
