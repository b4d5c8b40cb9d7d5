// Stand-in for PlaceholderAPI: an expansion answers %<identifier>_<params>% placeholders once registered.
package me.clip.placeholderapi.expansion;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    private static final Map<String, PlaceholderExpansion> expansions = new HashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** The placeholder's value, or null to leave it as it is. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        expansions.put(getIdentifier(), this);
        return true;
    }

    /** Replaces each placeholder through the expansion registered with its identifier. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(result).toString();
    }
}
