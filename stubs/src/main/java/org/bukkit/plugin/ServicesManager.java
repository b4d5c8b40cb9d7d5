// Stand-in for Bukkit's ServicesManager: one provider per service, the one registered last.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class ServicesManager {

    private final Map<Class<?>, Object> providers = new HashMap<>();

    public <T> void register(Class<T> service, T provider, JavaPlugin plugin, ServicePriority priority) {
        // Priority is ignored; Bukkit's load returns the highest-priority provider.
        providers.put(service, provider);
    }

    public void unregister(Class<?> service, Object provider) {
        providers.remove(service, provider);
    }

    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
