package com.alletro.antivpn;

import java.io.File;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages from messages.yml in the data folder, with & colour codes. A missing key shows the key.
 */
public final class MessageService {
    private final AntiVpnPlugin plugin;
    private FileConfiguration messages = new YamlConfiguration();

    public MessageService(AntiVpnPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    public String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public String getPlain(String key) {
        return color(messages.getString(key, key));
    }

    /** The prefix and the message, each %name% replaced by its value. */
    public String format(String key, Map<String, String> placeholders) {
        String text = messages.getString("prefix", "") + messages.getString(key, key);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            text = text.replace("%" + placeholder.getKey() + "%", placeholder.getValue());
        }
        return color(text);
    }
}
