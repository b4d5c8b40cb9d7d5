// Stand-in for Bukkit's ConfigurationSection: a map of YAML values read and written by dotted paths.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<Object, Object> values;

    public ConfigurationSection(Map<Object, Object> values) {
        this.values = values;
    }

    /** The keys in file order. */
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored here and only this level's keys are returned; Bukkit, given
        // true, also lists every nested path.
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    @SuppressWarnings("unchecked")
    public Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) return null;
            Map<Object, Object> map = (Map<Object, Object>) value;
            value = map.get(key);
        }
        return value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number value ? value.doubleValue() : 0;
    }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<Object, Object>) map) : null;
    }

    /** Sets a value in memory, making the sections on its path where they are missing. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<Object, Object> map = values;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(map.get(keys[i]) instanceof Map)) map.put(keys[i], new LinkedHashMap<>());
            map = (Map<Object, Object>) map.get(keys[i]);
        }
        map.put(keys[keys.length - 1], value);
    }
}
