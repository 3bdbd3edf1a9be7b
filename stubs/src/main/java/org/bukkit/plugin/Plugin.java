// Stand-in for the host's Bukkit API: only the members the plug-in calls.
package org.bukkit.plugin;

public interface Plugin {
}
