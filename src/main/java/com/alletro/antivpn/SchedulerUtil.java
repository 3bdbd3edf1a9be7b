/*
 * Runs tasks on a server-wide scheduler, preferring a global region scheduler when the server API
 * exposes one and otherwise falling back to the standard Bukkit scheduler on the main thread. The
 * scheduler is looked up by reflection, so the plugin loads on servers with either API.
 */
package com.alletro.antivpn;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class SchedulerUtil {
    private SchedulerUtil() {
    }

    public static void runGlobal(Plugin plugin, Runnable task) {
        try {
            // A missing method throws NoSuchMethodException, a ReflectiveOperationException, which
            // selects the fallback below.
            Method getGlobalRegionScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler");
            Object globalScheduler = getGlobalRegionScheduler.invoke(null);
            Method run = globalScheduler.getClass().getMethod("run", Plugin.class, Consumer.class);
            // The region scheduler passes a task handle to a Consumer; the handle is ignored and
            // the plain Runnable is run.
            run.invoke(globalScheduler, plugin, (Consumer<Object>) ignored -> task.run());
        } catch (ReflectiveOperationException e) {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /**
     * The delay is in server ticks for both schedulers.
     */
    public static void runGlobalDelayed(Plugin plugin, Runnable task, long delayTicks) {
        try {
            Method getGlobalRegionScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler");
            Object globalScheduler = getGlobalRegionScheduler.invoke(null);
            Method runDelayed = globalScheduler.getClass().getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
            runDelayed.invoke(globalScheduler, plugin, (Consumer<Object>) ignored -> task.run(), delayTicks);
        } catch (ReflectiveOperationException e) {
            Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }
}
