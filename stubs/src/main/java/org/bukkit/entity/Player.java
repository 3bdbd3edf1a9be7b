// Stand-in for the host's Bukkit API: only the members the plug-in calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    InetSocketAddress getAddress();

    boolean isOnline();

    void kickPlayer(String message);
}
