// Stand-in for the host's Bukkit API: only the members the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's main thread, 20 ticks a second. */
public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);

    void runTaskLater(Plugin plugin, Runnable task, long delayTicks);
}
