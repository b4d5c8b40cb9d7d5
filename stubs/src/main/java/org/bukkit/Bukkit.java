// Stand-in for Bukkit's static server access, backed by the stand-in server's state.
package org.bukkit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public final class Bukkit {

    private static final PluginManager pluginManager = new PluginManager();
    private static final ServicesManager servicesManager = new ServicesManager();
    /** Every player that joined during this run, by UUID. */
    private static final Map<UUID, Player> players = new LinkedHashMap<>();

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static ServicesManager getServicesManager() {
        return servicesManager;
    }

    /** A player comes online; from then on the player is known for the rest of the run. */
    public static Player join(String name) {
        Player player = players.computeIfAbsent(Player.offlineUUID(name), id -> new Player(name, id, true));
        player.setOnline(true);
        return player;
    }

    public static Player getPlayer(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return players.getOrDefault(Player.offlineUUID(name), new Player(name, Player.offlineUUID(name), false));
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return players.getOrDefault(id, new Player(null, id, false));
    }

    public static Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }
}
