/*
 * Handles the /antivpn command and its tab completion by sending the first argument to a lookup
 * check, whitelist edits, cache clearing, stats output or a plug-in reload. Each branch reads or
 * changes the services passed to the constructor and replies through MessageService templates
 * filled from placeholder maps. The check branch is asynchronous: the lookup future completes
 * later and its reply is handed to SchedulerUtil.runGlobal. Malformed or unknown input falls
 * through to the usage text, and every path returns true, so Bukkit never adds its own usage line.
 */
package com.alletro.antivpn;

import com.alletro.antivpn.model.ConnectionVerdict;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class AntiVpnCommand implements CommandExecutor, TabCompleter {
    /**
     * Tab completion streams this list as it stands, so this order is the order players see:
     * check, whitelist, cache, stats, reload.
     */
    private static final List<String> SUBCOMMANDS = List.of("check", "whitelist", "cache", "stats", "reload");

    private final AntiVpnPlugin plugin;
    private final LookupService lookupService;
    private final WhitelistManager whitelistManager;
    private final CacheManager cacheManager;
    private final StatsService statsService;
    private final MessageService messages;
    private final VerdictService verdictService;

    public AntiVpnCommand(AntiVpnPlugin plugin,
                          LookupService lookupService,
                          WhitelistManager whitelistManager,
                          CacheManager cacheManager,
                          StatsService statsService,
                          MessageService messages,
                          VerdictService verdictService) {
        this.plugin = plugin;
        this.lookupService = lookupService;
        this.whitelistManager = whitelistManager;
        this.cacheManager = cacheManager;
        this.statsService = statsService;
        this.messages = messages;
        this.verdictService = verdictService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the switch gets "", which matches no case and reaches default, so a
        // bare /antivpn shows usage. Locale.ROOT keeps "CHECK" matching under any default locale.
        switch (args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT)) {
            case "check" -> {
                if (args.length < 2) return usage(sender);
                // check returns before the lookup finishes, so this branch ends at once and the
                // reply is sent later.
                check(sender, args[1]);
            }
            case "whitelist" -> {
                return whitelist(sender, args);
            }
            case "cache" -> {
                // Only "cache clear" is accepted. clear() returns how many entries it removed,
                // which fills %count%, for example 2 after checks of two different addresses and 0
                // on an immediate second clear.
                if (args.length < 2 || !args[1].equalsIgnoreCase("clear")) return usage(sender);
                sender.sendMessage(messages.format("cache-cleared", Map.of("count", String.valueOf(cacheManager.clear()))));
            }
            // %reasons% is the map's toString, such as {vpn=1} after one VPN block.
            case "stats" -> sender.sendMessage(messages.format("stats", Map.of(
                    "lookups", String.valueOf(statsService.getLookups()),
                    "allowed", String.valueOf(statsService.getAllowed()),
                    "blocked", String.valueOf(statsService.getBlocked()),
                    "reasons", statsService.getBlockedByReason().toString(),
                    "cache", String.valueOf(cacheManager.size()),
                    "whitelist", String.valueOf(whitelistManager.totalEntries())
            )));
            case "reload" -> {
                // The reload finishes before the confirmation is formatted, so the confirmation
                // already uses the newly read prefix.
                plugin.reloadPlugin();
                sender.sendMessage(messages.format("reloaded", Map.of()));
            }
            default -> {
                return usage(sender);
            }
        }
        return true;
    }

    private void check(CommandSender sender, String ip) {
        // thenAccept runs on whichever thread completes the lookup future, so sending and
        // evaluating are wrapped in a task for SchedulerUtil.runGlobal.
        lookupService.lookupOnly(ip).thenAccept(result -> SchedulerUtil.runGlobal(plugin, () -> {
            if (!result.success()) {
                // Map.of rejects null values, so error goes through String.valueOf, while ip and
                // provider are put in directly.
                sender.sendMessage(messages.format("check-failed", Map.of(
                        "ip", ip, "provider", result.provider(), "error", String.valueOf(result.error()))));
                return;
            }
            // This uses ten pairs, the most any Map.of overload takes, so one more placeholder
            // would need Map.ofEntries. Country, ASN and ISP are put in directly, so each has to
            // be non-null.
            sender.sendMessage(messages.format("check-result", Map.of(
                    "ip", result.ip(),
                    "provider", result.provider(),
                    "vpn", String.valueOf(result.vpn()),
                    "proxy", String.valueOf(result.proxy()),
                    "tor", String.valueOf(result.tor()),
                    "hosting", String.valueOf(result.hosting()),
                    "risk", String.valueOf(result.riskScore()),
                    "country", result.countryCode(),
                    "asn", result.asn(),
                    "isp", result.isp()
            )));
            // The verdict is evaluated from the same result shown above. Its reason, such as vpn,
            // fills %reason%.
            ConnectionVerdict verdict = verdictService.evaluate(result);
            sender.sendMessage(messages.format(verdict.allowed() ? "check-allowed" : "check-blocked",
                    Map.of("reason", verdict.reason())));
        }));
    }

    private boolean whitelist(CommandSender sender, String[] args) {
        // A missing action becomes "", which is not list, add or remove, so it ends in usage
        // below.
        String action = args.length < 2 ? "" : args[1].toLowerCase(Locale.ROOT);
        if (action.equals("list")) {
            sender.sendMessage(messages.format("whitelist-list", Map.of(
                    "count", String.valueOf(whitelistManager.totalEntries()),
                    "entries", String.join(", ", whitelistManager.listEntries()))));
            return true;
        }
        // add and remove need both a type and a value. Words after the fourth argument are
        // ignored, so a value can't contain spaces.
        if (args.length < 4 || !(action.equals("add") || action.equals("remove"))) return usage(sender);

        boolean add = action.equals("add");
        // Only the type is lowercased. The value is passed to the manager and echoed in the reply
        // exactly as typed.
        String type = args[2].toLowerCase(Locale.ROOT);
        String value = args[3];
        boolean changed;
        switch (type) {
            // Each add or remove reports whether the entries changed. False means already present
            // for add and absent for remove, and the message key is chosen from that further down.
            case "ip" -> changed = add ? whitelistManager.addIp(value) : whitelistManager.removeIp(value);
            case "uuid" -> changed = add ? whitelistManager.addUuid(value) : whitelistManager.removeUuid(value);
            case "name" -> changed = add ? whitelistManager.addName(value) : whitelistManager.removeName(value);
            default -> {
                // An unknown type returns here, before save, so nothing is written for it.
                return usage(sender);
            }
        }
        // The file is saved even when changed is false. Saving comes before the reply, so
        // whitelist.yml is on disk once the sender sees the answer.
        whitelistManager.save();
        // For example, adding a name already listed leaves changed false, which gives
        // whitelist-exists.
        String key = add ? (changed ? "whitelist-added" : "whitelist-exists") : (changed ? "whitelist-removed" : "whitelist-missing");
        sender.sendMessage(messages.format(key, Map.of("type", type, "value", value)));
        return true;
    }

    private boolean usage(CommandSender sender) {
        // The usage template may span several lines, and each is sent on its own. getPlain adds no
        // prefix, and a missing key prints the word usage.
        for (String line : messages.getPlain("usage").split("\n")) {
            sender.sendMessage(line);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Any position not matched below, such as a fourth argument or a second word after another
        // subcommand, gets no completions.
        List<String> options = List.of();
        if (args.length == 1) {
            options = SUBCOMMANDS;
        } else if (args.length == 2 && args[0].equalsIgnoreCase("whitelist")) {
            options = List.of("add", "remove", "list");
        } else if (args.length == 3 && args[0].equalsIgnoreCase("whitelist") && !args[1].equalsIgnoreCase("list")) {
            options = List.of("ip", "uuid", "name");
        }
        // When the last word is empty, as right after a typed space, every option matches. For
        // example, "antivpn " offers all five subcommands.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.startsWith(last)).toList();
    }
}
