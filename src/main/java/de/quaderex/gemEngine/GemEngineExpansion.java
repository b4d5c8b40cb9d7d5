package de.quaderex.gemEngine;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion: %gemengine_<economy>% gives the player's balance in that economy.
 */
public class GemEngineExpansion extends PlaceholderExpansion {

    private final GemEngine plugin;

    public GemEngineExpansion(GemEngine plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "gemengine";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // An unknown economy returns null, so the placeholder is left as it is.
        if (!plugin.economyExists(params)) return null;
        if (player == null) return "";
        return String.format("%.2f", plugin.getBalance(player.getUniqueId(), params));
    }
}
