/*
 * Applies the consequences of a denied verdict: statistics, console logging, rate-limited staff
 * alerts and an optional console command with placeholders. Pre-login blocks run the configured
 * action list, while blocks found after join kick, log and alert directly. The per-IP alert
 * timestamps are shared by both paths, so one address can't flood staff chat.
 */
package com.alletro.antivpn;

import com.alletro.antivpn.model.ConnectionVerdict;
import com.alletro.antivpn.model.EnforcementAction;
import com.alletro.antivpn.model.IpLookupResult;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class EnforcementService {
    private final AntiVpnPlugin plugin;
    private final ConfigManager configManager;
    private final MessageService messages;
    private final StatsService statsService;
    /**
     * Last alert time in epoch millis per IP. It is written from pre-login threads and scheduler
     * tasks, hence the concurrent map.
     */
    private final Map<String, Long> lastAlertByIp = new ConcurrentHashMap<>();

    public EnforcementService(AntiVpnPlugin plugin, ConfigManager configManager, MessageService messages, StatsService statsService) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messages = messages;
        this.statsService = statsService;
    }

    /**
     * The configured kick message wins whenever it is non-blank; the blocked-kick entry from the
     * messages file is the fallback for a blank value.
     */
    public String getKickMessage() {
        String configured = configManager.getKickMessage();
        if (configured != null && !configured.isBlank()) {
            return messages.color(configured);
        }
        return messages.getPlain("blocked-kick");
    }

    public void handleBlockedPreLogin(String playerName, UUID uuid, String ip, ConnectionVerdict verdict) {
        statsService.incrementBlocked();
        statsService.incrementReason(verdict.reason());

        // Actions run in configured order. KICK has no branch because the pre-login caller
        // disallows the login itself.
        for (EnforcementAction action : configManager.getEnforcementActions()) {
            switch (action) {
                case LOG -> logBlock(playerName, uuid, ip, verdict);
                case NOTIFY_STAFF -> notifyStaff(playerName, ip, verdict);
                case COMMAND -> executeCommand(playerName, uuid, ip, verdict);
                default -> {
                }
            }
        }
    }

    /**
     * Ignores the configured action list: it kicks, then logs and alerts, and the command action
     * is not run on this path.
     */
    public void handleJoinBypassViolation(Player player, ConnectionVerdict verdict) {
        statsService.incrementBlocked();
        statsService.incrementReason(verdict.reason());
        player.kickPlayer(getKickMessage());
        logBlock(player.getName(), player.getUniqueId(), player.getAddress().getAddress().getHostAddress(), verdict);
        notifyStaff(player.getName(), player.getAddress().getAddress().getHostAddress(), verdict);
    }

    private void logBlock(String playerName, UUID uuid, String ip, ConnectionVerdict verdict) {
        // Console logging can be switched off separately from the LOG action; both must allow it.
        if (!plugin.getConfig().getBoolean("settings.log-to-console", true)) return;
        IpLookupResult lookup = verdict.lookup();
        plugin.getLogger().warning(
                "[Blocked] player=" + playerName +
                        " uuid=" + uuid +
                        " ip=" + ip +
                        " reason=" + verdict.reason() +
                        " provider=" + lookup.provider() +
                        " country=" + lookup.countryCode() +
                        " asn=" + lookup.asn()
        );
    }

    private void notifyStaff(String playerName, String ip, ConnectionVerdict verdict) {
        if (!plugin.getConfig().getBoolean("settings.notify-staff", true)) return;

        // With the default 8 seconds the window is 8000 ms, so an alert at t=0 for an IP
        // suppresses one at t=5000 but not one at t=9000.
        long cooldownMillis = plugin.getConfig().getLong("settings.alert-cooldown-seconds", 8L) * 1000L;
        long now = System.currentTimeMillis();
        Long last = lastAlertByIp.get(ip);
        if (last != null && (now - last) < cooldownMillis) {
            return;
        }
        // The timestamp is updated only when an alert is actually sent, so suppressed attempts
        // don't extend the window.
        lastAlertByIp.put(ip, now);

        IpLookupResult lookup = verdict.lookup();
        String message = messages.format("notify-staff", Map.of(
                "player", playerName,
                "reason", verdict.reason(),
                "ip", ip,
                "country", lookup.countryCode().isBlank() ? "?" : lookup.countryCode()
        ));

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("antivpn.notify")) {
                online.sendMessage(message);
            }
        }
    }

    private void executeCommand(String playerName, UUID uuid, String ip, ConnectionVerdict verdict) {
        if (!configManager.isCommandActionEnabled()) return;
        String command = configManager.getCommandAction();
        if (command == null || command.isBlank()) return;

        IpLookupResult lookup = verdict.lookup();
        // Every occurrence of each placeholder is replaced in turn; for a VPN block, "%reason%"
        // becomes "vpn".
        command = command
                .replace("%player%", playerName)
                .replace("%uuid%", uuid.toString())
                .replace("%ip%", ip)
                .replace("%reason%", verdict.reason())
                .replace("%country%", lookup.countryCode())
                .replace("%asn%", lookup.asn());

        // Copied to an effectively final local so the lambda can capture it, since command was
        // reassigned above.
        String dispatched = command;
        // Dispatch goes through the scheduler because this can be called from the asynchronous
        // pre-login thread.
        SchedulerUtil.runGlobal(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), dispatched));
    }
}
