// Stand-in for the host's Bukkit API: only the members the plug-in calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    CommandSender getConsoleSender();

    BukkitScheduler getScheduler();
}
