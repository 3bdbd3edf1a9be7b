// Stand-in for the host's Bukkit API: only the members the plug-in calls.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
