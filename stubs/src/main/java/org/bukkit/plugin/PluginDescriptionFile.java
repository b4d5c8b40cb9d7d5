// Stand-in for Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml declares.
package org.bukkit.plugin;

import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public class PluginDescriptionFile {

    private final ConfigurationSection yml;

    public PluginDescriptionFile(ConfigurationSection yml) {
        this.yml = yml;
    }

    public String getName() {
        return yml.getString("name", null);
    }

    public String getVersion() {
        return yml.getString("version", null);
    }

    public String getMain() {
        return yml.getString("main", null);
    }

    public List<String> getAuthors() {
        return yml.getStringList("authors");
    }

    /**
     * Gives only command names; Bukkit's getCommands maps each command to its attributes.
     */
    public Set<String> getCommands() {
        ConfigurationSection commands = yml.getConfigurationSection("commands");
        return commands == null ? Set.of() : commands.getKeys(false);
    }
}
