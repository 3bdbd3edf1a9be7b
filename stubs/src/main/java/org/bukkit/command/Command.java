// Stand-in for the host's Bukkit API: only the members the plug-in calls.
package org.bukkit.command;

public abstract class Command {
}
