/*
 * Wires the plugin's services together at enable time and hands shared instances to the command
 * executor and the connection listener. Configuration, messages and the whitelist are loaded
 * through reloadPlugin before the lookup and enforcement services are built. The provider registry
 * is rebuilt on each reload, so lookups use the current provider setup.
 */
package com.alletro.antivpn;

import com.alletro.antivpn.provider.ProviderRegistry;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class AntiVpnPlugin extends JavaPlugin {
    private ConfigManager configManager;
    private MessageService messageService;
    private WhitelistManager whitelistManager;
    private CacheManager cacheManager;
    private VerdictService verdictService;
    private ProviderRegistry providerRegistry;
    private LookupService lookupService;
    private EnforcementService enforcementService;
    private StatsService statsService;

    @Override
    public void onEnable() {
        // saveResource with false keeps any file the server owner already edited; only missing
        // files are written.
        saveDefaultConfig();
        saveResource("messages.yml", false);
        saveResource("whitelist.yml", false);

        this.configManager = new ConfigManager(this);
        this.messageService = new MessageService(this);
        this.whitelistManager = new WhitelistManager(this);
        this.cacheManager = new CacheManager(configManager);
        this.statsService = new StatsService();

        // Must run after the three managers above exist, since it calls reload on each of them.
        reloadPlugin();

        this.verdictService = new VerdictService(configManager);
        this.providerRegistry = new ProviderRegistry(this);
        this.lookupService = new LookupService(this, configManager, cacheManager, verdictService);
        this.enforcementService = new EnforcementService(this, configManager, messageService, statsService);

        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // registration is skipped rather than failing.
        PluginCommand command = getCommand("antivpn");
        if (command != null) {
            AntiVpnCommand executor = new AntiVpnCommand(this, lookupService, whitelistManager, cacheManager, statsService, messageService, verdictService);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        getServer().getPluginManager().registerEvents(
                new ConnectionListener(this, configManager, lookupService, enforcementService, statsService),
                this
        );

        getLogger().info("AntiVPN enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("AntiVPN disabled.");
    }

    public void reloadPlugin() {
        configManager.reload();
        messageService.reload();
        whitelistManager.reload();
        // A fresh registry replaces the old one. LookupService fetches it through
        // getProviderRegistry on every lookup, so the new instance is used from the next lookup
        // on.
        providerRegistry = new ProviderRegistry(this);
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public WhitelistManager getWhitelistManager() {
        return whitelistManager;
    }

    public LookupService getLookupService() {
        return lookupService;
    }

    public ProviderRegistry getProviderRegistry() {
        return providerRegistry;
    }
}
