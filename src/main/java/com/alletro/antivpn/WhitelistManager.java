/*
 * Keeps three in-memory allow lists (IP addresses, UUIDs and player names) backed by whitelist.yml
 * in the plugin's data folder. reload replaces all three sets from the file, the add and remove
 * methods change memory only, and save writes the current sets back, so edits made before a reload
 * that was not preceded by save are lost. IPs match exactly after trimming, while UUIDs and names
 * are stored trimmed and lower-cased.
 */
package com.alletro.antivpn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class WhitelistManager {

    private final AntiVpnPlugin plugin;
    private final Set<String> ips = new HashSet<>();
    private final Set<String> uuids = new HashSet<>();
    private final Set<String> names = new HashSet<>();

    public WhitelistManager(AntiVpnPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // With replace set to false, the bundled default is copied only when the file is absent,
        // so an existing file is kept.
        plugin.saveResource("whitelist.yml", false);
        File file = new File(plugin.getDataFolder(), "whitelist.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        // Clearing first means entries deleted from the file also disappear from memory; null or
        // blank list items are skipped.
        ips.clear();
        uuids.clear();
        names.clear();

        for (String ip : config.getStringList("ips")) {
            if (ip != null && !ip.isBlank()) {
                ips.add(ip.trim());
            }
        }
        for (String uuid : config.getStringList("uuids")) {
            if (uuid != null && !uuid.isBlank()) {
                uuids.add(uuid.trim().toLowerCase(Locale.ROOT));
            }
        }
        for (String name : config.getStringList("names")) {
            if (name != null && !name.isBlank()) {
                names.add(name.trim().toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * Checks IP, then UUID, then name, and returns on the first match, skipping null arguments.
     * The argument is lower-cased but not trimmed, so a name of "STEVE" matches a stored "steve"
     * while " steve" does not.
     */
    public boolean isWhitelisted(String ip, UUID uuid, String name) {
        if (ip != null && ips.contains(ip)) {
            return true;
        }
        if (uuid != null && uuids.contains(uuid.toString().toLowerCase(Locale.ROOT))) {
            return true;
        }
        if (name != null && names.contains(name.toLowerCase(Locale.ROOT))) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the trimmed value is already present; a null argument throws from trim.
     */
    public boolean addIp(String ip) {
        return ips.add(ip.trim());
    }

    public boolean removeIp(String ip) {
        return ips.remove(ip.trim());
    }

    public boolean addUuid(String uuid) {
        return uuids.add(uuid.trim().toLowerCase(Locale.ROOT));
    }

    public boolean removeUuid(String uuid) {
        return uuids.remove(uuid.trim().toLowerCase(Locale.ROOT));
    }

    public boolean addName(String name) {
        return names.add(name.trim().toLowerCase(Locale.ROOT));
    }

    public boolean removeName(String name) {
        return names.remove(name.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Each entry gets a type prefix, grouped as IPs, then UUIDs, then names; order within a group
     * follows HashSet iteration and is not fixed.
     */
    public List<String> listEntries() {
        List<String> entries = new ArrayList<>();
        for (String ip : ips) {
            entries.add("ip:" + ip);
        }
        for (String uuid : uuids) {
            entries.add("uuid:" + uuid);
        }
        for (String name : names) {
            entries.add("name:" + name);
        }
        return entries;
    }

    public int totalEntries() {
        return ips.size() + uuids.size() + names.size();
    }

    /**
     * Builds a fresh configuration, so any keys other than the three lists are dropped from the
     * file; a write error is only logged and memory is unchanged.
     */
    public void save() {
        File file = new File(plugin.getDataFolder(), "whitelist.yml");
        FileConfiguration config = new YamlConfiguration();
        config.set("ips", new ArrayList<>(ips));
        config.set("uuids", new ArrayList<>(uuids));
        config.set("names", new ArrayList<>(names));
        try {
            config.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save whitelist.yml: " + exception.getMessage());
        }
    }
}
