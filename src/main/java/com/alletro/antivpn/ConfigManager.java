/*
 * Typed accessors over the plugin's config.yml, each returning a default when the key is missing.
 * Most getters read the live configuration on every call, so changes apply after reloadConfig
 * without rebuilding services. Only the enforcement action list is parsed once per reload and
 * cached. Country and ASN lists are normalized to trimmed upper case so VerdictService can compare
 * them directly.
 */
package com.alletro.antivpn;

import com.alletro.antivpn.model.EnforcementAction;
import com.alletro.antivpn.model.GeoMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigManager {
    private final AntiVpnPlugin plugin;
    /**
     * Matches the fallback used by parseActions, so the list is usable even before the first
     * reload.
     */
    private List<EnforcementAction> enforcementActions = List.of(EnforcementAction.KICK, EnforcementAction.LOG);

    public ConfigManager(AntiVpnPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        plugin.reloadConfig();
        plugin.saveResource("messages.yml", false);
        // Only this value is cached, and it is refreshed here and nowhere else.
        enforcementActions = parseActions(plugin.getConfig().getStringList("enforcement.actions"));
    }

    private List<EnforcementAction> parseActions(List<String> values) {
        List<EnforcementAction> out = new ArrayList<>();
        for (String value : values) {
            try {
                // Matching ignores case, so "kick" and "Kick" both map to KICK. Locale.ROOT avoids
                // locale-specific upper-casing.
                out.add(EnforcementAction.valueOf(value.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Unknown enforcement action: " + value);
            }
        }
        // An empty or entirely invalid list falls back to KICK plus LOG, so a misconfigured list
        // still leaves blocked logins logged.
        if (out.isEmpty()) {
            out.add(EnforcementAction.KICK);
            out.add(EnforcementAction.LOG);
        }
        // Returns an immutable copy, so callers iterating the list can't change it.
        return List.copyOf(out);
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    public boolean isEnabled() {
        return getConfig().getBoolean("settings.enabled", true);
    }

    public String getProviderId() {
        return getConfig().getString("settings.provider", "IP_API");
    }

    public int getLookupTimeoutSeconds() {
        // Clamped to at least one second, so 0 or a negative value becomes 1.
        return Math.max(1, getConfig().getInt("settings.lookup-timeout-seconds", 6));
    }

    public int getCacheMinutes() {
        // Clamped to at least one minute, so a cache TTL of zero or below is never used.
        return Math.max(1, getConfig().getInt("settings.cache-minutes", 120));
    }

    public boolean isTreatLookupFailureAsBlock() {
        return getConfig().getBoolean("settings.treat-lookup-failure-as-block", false);
    }

    public boolean isBlockVpn() {
        return getConfig().getBoolean("blocking.block-vpn", true);
    }

    public boolean isBlockProxy() {
        return getConfig().getBoolean("blocking.block-proxy", true);
    }

    public boolean isBlockTor() {
        return getConfig().getBoolean("blocking.block-tor", true);
    }

    public boolean isBlockHosting() {
        return getConfig().getBoolean("blocking.block-hosting", false);
    }

    public int getMinRiskScore() {
        // Negative values, including the default -1, turn the risk-score check off in
        // VerdictService.
        return getConfig().getInt("blocking.min-risk-score", -1);
    }

    public GeoMode getGeoMode() {
        return GeoMode.from(getConfig().getString("geo.mode", "NONE"));
    }

    public Set<String> getGeoCountries() {
        return normalizeList(getConfig().getStringList("geo.countries"));
    }

    public GeoMode getAsnMode() {
        return GeoMode.from(getConfig().getString("asn.mode", "NONE"));
    }

    /**
     * Entries without the AS prefix get one, so "123" and " as123 " both become "AS123". Blank
     * entries are dropped.
     */
    public Set<String> getAsnList() {
        Set<String> out = new HashSet<>();
        for (String value : getConfig().getStringList("asn.asns")) {
            if (value == null || value.isBlank()) continue;
            String normalized = value.trim().toUpperCase(Locale.ROOT);
            out.add(normalized.startsWith("AS") ? normalized : "AS" + normalized);
        }
        return out;
    }

    public List<EnforcementAction> getEnforcementActions() {
        return enforcementActions;
    }

    public String getKickMessage() {
        return getConfig().getString("enforcement.kick-message", "&cVPNs, proxies, and anonymizers are not allowed on this server.");
    }

    public boolean isCommandActionEnabled() {
        return getConfig().getBoolean("enforcement.command-action.enabled", false);
    }

    public String getCommandAction() {
        // An empty string here makes EnforcementService skip the command action even when it is
        // enabled.
        return getConfig().getString("enforcement.command-action.command", "");
    }

    public boolean isPreLoginCheckEnabled() {
        return getConfig().getBoolean("checks.on-pre-login", true);
    }

    public boolean isJoinVerifyEnabled() {
        return getConfig().getBoolean("checks.on-join-verify", false);
    }

    /**
     * Trims, upper-cases and de-duplicates, so " de " becomes "DE". Null and blank entries are
     * dropped.
     */
    private Set<String> normalizeList(List<String> values) {
        Set<String> out = new HashSet<>();
        for (String value : values) {
            if (value == null || value.isBlank()) continue;
            out.add(value.trim().toUpperCase(Locale.ROOT));
        }
        return out;
    }
}
