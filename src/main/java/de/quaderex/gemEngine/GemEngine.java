/*
 * Main plugin class. On enable it loads config and messages, connects the database (disabling
 * itself if that fails), migrates a legacy data.yml, loads extension jars, picks the default
 * economy for Vault and registers the commands. Balance calls from commands and other classes go
 * through thin methods that lowercase the economy id before reaching the DatabaseManager. Each
 * extension jar gets its own class loader, tracked in loadedExtensions, so it can be unloaded at
 * runtime or on disable. Message lookup turns & color codes into section signs and fills {0}, {1}
 * placeholders by position.
 */
package de.quaderex.gemEngine;

import de.quaderex.gemEngine.api.GemEngineExtension;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class GemEngine extends JavaPlugin {

    private DatabaseManager     databaseManager;
    private TransactionLogger   transactionLogger;
    private FileConfiguration   messages;
    private File                messagesFile;
    /**
     * Set once by detectDefaultEconomy during enable; it stays null when no economy is marked
     * default, and that also stops Vault registration.
     */
    private String              defaultEconomyId  = null;
    /**
     * Non-null only after a successful Vault registration; onDisable uses it to unregister.
     */
    private GemEngineVaultProvider vaultProvider  = null;
    /**
     * Keyed by jar file name. Each value keeps the jar's extension instances and the class loader
     * that must be closed on unload.
     */
    private final Map<String, LoadedExtension> loadedExtensions = new HashMap<>();


    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadMessages();

        databaseManager = new DatabaseManager(this);
        try {
            databaseManager.connect();
        } catch (Exception e) {
            getLogger().severe("Failed to connect to database! Disabling plugin.");
            e.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(this);
            // Returning after a failed connect leaves extensions, commands and the Vault provider
            // unregistered.
            return;
        }
        // Migration needs the connected database, so it runs right after connect and before
        // anything reads balances.
        migrateDataYml();

        transactionLogger = new TransactionLogger(this);

        // Extensions are enabled before the Vault provider and the commands are registered.
        loadExtensions();

        // Detect default economy and register Vault provider.
        detectDefaultEconomy();
        // Reads defaultEconomyId, so it must follow detectDefaultEconomy.
        registerVaultProvider();

        PayCommand payCommand = new PayCommand(this);
        getCommand("gpay").setExecutor(payCommand);
        getCommand("gpay").setTabCompleter(payCommand);

        AdminCommand adminCommand = new AdminCommand(this);
        getCommand("gemengine").setExecutor(adminCommand);
        getCommand("gemengine").setTabCompleter(adminCommand);

        // Expansion registration is attempted only when PlaceholderAPI is installed.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new GemEngineExpansion(this).register();
            getLogger().info("PlaceholderAPI found and registered!");
        } else {
            getLogger().info("PlaceholderAPI not found. Placeholders are disabled.");
        }

        getLogger().info("GemEngine v" + getDescription().getVersion() + " enabled!");
    }

    private void loadExtensions() {
        File extensionsFolder = new File(getDataFolder(), "extensions");
        if (!extensionsFolder.exists()) {
            // Creates the folder on first run so there is a place to drop extension jars.
            extensionsFolder.mkdir();
        }

        File[] jarfiles = extensionsFolder.listFiles((dir, name) -> name.endsWith(".jar") );
        // listFiles returns null if the folder cannot be read; an empty array keeps the count and
        // the loop working.
        if (jarfiles == null) jarfiles = new File[0];
        getLogger().info("[GemEngine] " + jarfiles.length + " Extensions found.");


        for (File jarFile : jarfiles) {
            loadSingleExtension(jarFile);
        }
    }

    private void loadSingleExtension(File jarFile) {
        try {
            // The parent is the plugin's own class loader, so extension classes can resolve the
            // GemEngineExtension API and the plugin's classes.
            URLClassLoader extensionLoader = new URLClassLoader(
                    new URL[]{ jarFile.toURI().toURL() },
                    this.getClass().getClassLoader()
            );

            // ServiceLoader finds providers declared in the jar's META-INF/services entry for
            // GemEngineExtension and creates them lazily during iteration, so provider errors
            // surface inside the loop as ServiceConfigurationError.
            ServiceLoader<GemEngineExtension> loader = ServiceLoader.load(GemEngineExtension.class, extensionLoader);

            // A jar may declare several providers. They share one map key and one class loader.
            try {
                for(GemEngineExtension extension : loader) {
                    // onEnable runs before the instance is recorded; if it throws, that instance
                    // is never tracked, and if it was the jar's first, the finally block closes
                    // the loader.
                    extension.onEnable(this);
                    // URLClassLoader auch speichern — wird für close() benötigt
                    loadedExtensions.computeIfAbsent(jarFile.getName(), name -> new LoadedExtension(extensionLoader))
                            .instances.add(extension);
                    getLogger().info("[GemEngine] Extension geladen: " + extension.getClass().getName());
                }
            } finally {
                // A loader that no extension uses is closed, so it does not keep the jar open.
                if (!loadedExtensions.containsKey(jarFile.getName())) extensionLoader.close();
            }
        } catch (Exception | ServiceConfigurationError | LinkageError e) {
            // Every failure is logged and swallowed, and instances enabled before the failure stay
            // recorded under the jar name.
            getLogger().severe("[GemEngine] Extension loading failed!" + jarFile.getName() + ": " + e.getMessage());
        }
    }

    public boolean loadExtensionByFileName(String fileName) {
        File extensionsFolder = new File(getDataFolder(), "extensions");
        File jarFile = new File(extensionsFolder, fileName);

        if (!jarFile.exists()) return false;
        // A jar already loaded is refused, so no second loader with duplicate instances is
        // created.
        if (loadedExtensions.containsKey(fileName)) return false;

        loadSingleExtension(jarFile);
        // Success is judged by whether any instance got recorded, since loadSingleExtension
        // reports errors only through the log.
        return loadedExtensions.containsKey(fileName);
    }

    public boolean unloadExtension(String fileName) {
        LoadedExtension loaded = loadedExtensions.get(fileName);
        if (loaded == null) return false;

        // try-with-resources closes the class loader after the onDisable calls; if one throws, the
        // remaining instances are skipped, the error is logged and the loader is still closed.
        try (URLClassLoader classLoader = loaded.classLoader) {
            for (GemEngineExtension instance : loaded.instances) instance.onDisable();
        } catch (Exception e) {
            getLogger().severe("[GemEngine] Error while unloading " + fileName + ": " + e.getMessage());
        }

        // The entry is removed even after an error, so the call returns true and the jar can be
        // loaded again.
        loadedExtensions.remove(fileName);
        return true;
    }

    @Override
    public void onDisable() {
        // Loops over a copy of the keys because unloadExtension removes entries from the map while
        // the loop runs.
        for (String fileName : new ArrayList<>(loadedExtensions.keySet())) unloadExtension(fileName);
        if (vaultProvider != null) {
            Bukkit.getServicesManager().unregister(
                    Economy.class, vaultProvider);
            getLogger().info("Vault Economy provider unregistered.");
        }
        if (databaseManager != null) databaseManager.close();
        getLogger().info("GemEngine disabled.");
    }


    // Migration aus altem data.yml in die Datenbank
    private void migrateDataYml() {
        File oldDataFile = new File(getDataFolder(), "data.yml");
        if (!oldDataFile.exists()) return;

        FileConfiguration oldData = YamlConfiguration.loadConfiguration(oldDataFile);
        // A file with no top-level keys is left in place and not renamed.
        if (oldData.getKeys(false).isEmpty()) return;

        getLogger().info("Found legacy data.yml — migrating to database...");
        databaseManager.migrateFromDataYml(oldData);

        // Alte Datei umbenennen statt löschen — als Backup behalten
        File migrated = new File(getDataFolder(), "data.yml.migrated");
        // If the rename fails the file stays where it is, so it is found and migrated again on the
        // next enable.
        if (oldDataFile.renameTo(migrated)) {
            getLogger().info("Migration complete. Old file renamed to data.yml.migrated.");
        }
    }

    private void loadMessages() {
        messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // Copies the bundled default messages.yml out of the jar only when no file exists, so
            // edits to it survive restarts.
            saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public void reloadMessages() {
        // Reads again the file chosen in loadMessages, so loadMessages must have run first.
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public String getMessage(String key, Object... placeholders) {
        // A missing key yields visible text naming that key instead of null.
        String msg = messages.getString(key, "&cMessage not found: " + key);
        // Every &, literal ones included, becomes §, the Minecraft color code prefix.
        msg = msg.replace("&", "§");
        for (int i = 0; i < placeholders.length; i++) {
            // Each {i} is replaced by argument i; for example "{1} {0}" with ("gems", "5.00")
            // becomes "5.00 gems".
            msg = msg.replace("{" + i + "}", String.valueOf(placeholders[i]));
        }
        return msg;
    }

    // Detect and validate the default economy for Vault integration.
    // Only one economy must have "default: true" in config.yml.
    // If multiple are set, every one after the first is disabled.
    private void detectDefaultEconomy() {
        ConfigurationSection economies = getConfig()
                .getConfigurationSection("economies");

        if (economies == null) {
            getLogger().warning("[GemEngine] No 'economies' section found in config.yml! The Vault provider will be non-functional.");
            return;
        }

        // Keys are walked in config order, so the first economy with default: true wins.
        for (String id : economies.getKeys(false)) {
            boolean isDefault = getConfig()
                    .getBoolean("economies." + id + ".default", false);

            if (!isDefault) continue;

            if (defaultEconomyId == null) {
                defaultEconomyId = id;
                getLogger().info("[GemEngine] Default Vault economy set to: '" + id + "'");
            } else {
                // Multiple defaults configured: only the first one wins.
                getConfig().set("economies." + id + ".default", false);
                // The override is made only in the loaded config; nothing here saves it, so
                // config.yml on disk still lists both defaults.
                getLogger().warning("[GemEngine] Multiple default economies found! Disabling default status for economy: " + id);
            }
        }

        // Without a default, defaultEconomyId stays null, and registerVaultProvider then skips
        // registration.
        if (defaultEconomyId == null) {
            getLogger().warning("[GemEngine] No economy has 'default: true' in config.yml. The Vault provider will be non-functional. " +
                    "Add 'default: true' to exactly one economy to activate Vault integration.");
        }
    }

    // Register the Vault Economy provider if Vault is present and a default economy is set.
    private void registerVaultProvider() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            getLogger().info("[GemEngine] Vault not found — economy provider registration skipped.");
            return;
        }

        if (defaultEconomyId == null) {
            getLogger().warning("[GemEngine] Vault is present but no default economy is configured. Registration skipped.");
            return;
        }

        vaultProvider = new GemEngineVaultProvider(this);
        // Highest priority makes Bukkit's services manager prefer this provider over Economy
        // providers registered at lower priorities.
        Bukkit.getServicesManager().register(
                Economy.class,
                vaultProvider,
                this,
                ServicePriority.Highest
        );
        getLogger().info("[GemEngine] Registered as Vault Economy provider (ServicePriority.Highest, default economy: '"
                + defaultEconomyId + "').");
    }

    // Economy API

    public double getBalance(UUID uuid, String economy) {
        // Each balance method lowercases the id, so callers can pass any casing and still reach
        // the same stored economy.
        return databaseManager.getBalance(uuid, economy.toLowerCase());
    }

    public void setBalance(UUID uuid, String economy, double amount) {
        databaseManager.setBalance(uuid, economy.toLowerCase(), amount);
    }

    public void addBalance(UUID uuid, String economy, double amount) {
        databaseManager.addBalance(uuid, economy.toLowerCase(), amount);
    }

    public void removeBalance(UUID uuid, String economy, double amount) {
        databaseManager.removeBalance(uuid, economy.toLowerCase(), amount);
    }

    public boolean economyExists(String economy) {
        // Existence is a config lookup on economies.<id>, so it follows config reloads and ignores
        // database rows for economies no longer configured.
        return getConfig().contains("economies." + economy.toLowerCase());
    }

    public List<String> getEconomies() {
        ConfigurationSection section = getConfig().getConfigurationSection("economies");
        if (section == null) return new ArrayList<>();
        // Returns a fresh list of the top-level keys as written in config.yml, or an empty list
        // when the section is absent.
        return new ArrayList<>(section.getKeys(false));
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public TransactionLogger getTransactionLogger() {
        return transactionLogger;
    }

    // Returns the default economy ID used by the Vault provider, or null if not configured.
    public String getDefaultEconomyId() {
        return defaultEconomyId;
    }

    // Returns the Vault provider instance (null if Vault/default economy is not active).
    public GemEngineVaultProvider getVaultProvider() {
        return vaultProvider;
    }

    public Map<String, LoadedExtension> getLoadedExtensions() {
        // The live map is returned, so callers see later loads and unloads and can change it
        // directly.
        return loadedExtensions;
    }

}
