// Stand-in for Bukkit's FileConfiguration: the root section of a configuration file.
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    protected FileConfiguration(Map<Object, Object> values) {
        super(values);
    }
}
