/*
 * Hooks player connections into the lookup pipeline at two points. The pre-login handler blocks
 * its asynchronous thread on the lookup and denies the login before the player enters the world.
 * The optional join check runs after a delay, does the lookup without blocking, and hops back onto
 * the scheduler to kick. Both paths update StatsService counters and hand denied verdicts to
 * EnforcementService.
 */
package com.alletro.antivpn;

import com.alletro.antivpn.model.ConnectionVerdict;
import com.alletro.antivpn.model.IpLookupResult;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public final class ConnectionListener implements Listener {
    private final AntiVpnPlugin plugin;
    private final ConfigManager configManager;
    private final LookupService lookupService;
    private final EnforcementService enforcementService;
    private final StatsService statsService;

    public ConnectionListener(AntiVpnPlugin plugin,
                              ConfigManager configManager,
                              LookupService lookupService,
                              EnforcementService enforcementService,
                              StatsService statsService) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.lookupService = lookupService;
        this.enforcementService = enforcementService;
        this.statsService = statsService;
    }

    /**
     * HIGH priority lets lower-priority handlers decide first; a login they have already refused
     * is left untouched.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        if (!configManager.isPreLoginCheckEnabled()) return;
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;

        InetAddress address = event.getAddress();
        if (address == null) return;

        String ip = address.getHostAddress();
        String name = event.getName();
        UUID uuid = event.getUniqueId();

        // Counted before the lookup, so each pre-login check that gets this far counts once,
        // whether it is allowed, blocked or fails.
        statsService.incrementLookups();

        try {
            // join blocks, which works here because this event fires off the main server thread. A
            // failed future surfaces here as an exception.
            ConnectionVerdict verdict = lookupService.evaluate(ip, name, uuid).join();
            if (verdict.allowed()) {
                statsService.incrementAllowed();
                return;
            }

            enforcementService.handleBlockedPreLogin(name, uuid, ip, verdict);
            // The kick itself is done by disallowing the login, whether or not KICK is in the
            // configured actions.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, enforcementService.getKickMessage());
        } catch (Exception ex) {
            plugin.getLogger().warning("Lookup failed for " + name + " (" + ip + "): " + ex.getMessage());
            // Lookup failures raised as exceptions take this path. Failures returned as
            // unsuccessful results are handled by VerdictService under the same setting.
            if (configManager.isTreatLookupFailureAsBlock()) {
                IpLookupResult failed = IpLookupResult.failure(ip, configManager.getProviderId(), ex.getMessage());
                // Builds a failure result so the logging, staff alert and command placeholders
                // still have lookup fields to print.
                ConnectionVerdict verdict = ConnectionVerdict.deny("lookup-failed", failed);
                enforcementService.handleBlockedPreLogin(name, uuid, ip, verdict);
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, enforcementService.getKickMessage());
                return;
            }
            // With the setting off, an exceptional lookup lets the player in and is counted as
            // allowed.
            statsService.incrementAllowed();
        }
    }

    /**
     * MONITOR priority runs last; the handler only schedules work and never changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!configManager.isJoinVerifyEnabled()) return;
        Player player = event.getPlayer();
        if (player.hasPermission("antivpn.bypass")) return;

        if (player.getAddress() == null) return;
        // The IP is captured now, while the address is known, rather than inside the delayed task.
        String ip = player.getAddress().getAddress().getHostAddress();
        // 40 ticks is two seconds at the normal 20 ticks per second. The player may have left by
        // then, which the isOnline check covers.
        SchedulerUtil.runGlobalDelayed(plugin, () -> {
            if (!player.isOnline()) return;
            statsService.incrementLookups();

            lookupService.evaluate(ip, player.getName(), player.getUniqueId())
                    .thenAccept(verdict -> SchedulerUtil.runGlobal(plugin, () -> {
                        if (!player.isOnline()) return;
                        if (verdict.allowed()) {
                            statsService.incrementAllowed();
                            return;
                        }
                        enforcementService.handleJoinBypassViolation(player, verdict);
                    }));
        }, 40L);
    }
}
