// Stand-in for the host's Bukkit API: only the members the plug-in calls.
package org.bukkit.event;

public interface Listener {
}
