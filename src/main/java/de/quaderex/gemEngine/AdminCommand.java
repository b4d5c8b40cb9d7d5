/*
 * Implements the admin command and its tab completion. onCommand checks the admin permission, then
 * dispatches on the first argument to handlers that reload files, show balances, change balances,
 * list a leaderboard page and manage extension jars. Each handler checks its argument count and
 * inputs, calls into the plugin for reads and writes, and reports every outcome through plugin
 * message keys with positional placeholders. Balance changes are logged through the plugin's
 * transaction logger after the write, using the balance read back afterwards. onTabComplete
 * follows the same argument positions, so its suggestions match what the handlers accept.
 */
package de.quaderex.gemEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AdminCommand implements CommandExecutor, TabCompleter {

    private final GemEngine plugin;
    /**
     * Number of leaderboard rows per page; it also turns a page number into the row offset.
     */
    private static final int PAGE_SIZE = 10;

    public AdminCommand(GemEngine plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        // The permission is checked before anything else, so a sender without it never sees usage
        // text or reaches a handler.
        if (!sender.hasPermission("gemengine.admin")) {
            sender.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Subcommand matching ignores case, and any unknown word falls back to the usage message.
        // Returning true on every path stops Bukkit from printing the command's own usage line.
        switch (args[0].toLowerCase()) {
            case "reload"   -> handleReload(sender);
            case "balance"  -> handleBalance(sender, args);
            case "eco"      -> handleEco(sender, args);
            case "top"      -> handleTop(sender, args);
            case "extensions" -> handleExtensions(sender, args);
            default         -> sendUsage(sender);
        }
        return true;
    }

    // ── Usage
    private void sendUsage(CommandSender sender) {
        sender.sendMessage(plugin.getMessage("admin-usage"));
    }

    // ── /gemengine reload
    private void handleReload(CommandSender sender) {
        // Both config.yml and messages.yml are read again, but the default economy and Vault
        // registration chosen at enable are not recomputed here.
        plugin.reloadConfig();
        plugin.reloadMessages();
        sender.sendMessage(plugin.getMessage("reload-success"));
    }

    // ── /gemengine balance <player>
    private void handleBalance(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sender.sendMessage(plugin.getMessage("balance-usage"));
            return;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[1]);
        // A player counts as found only if they have joined before or are online now, so a
        // mistyped name that yields a never-seen player is rejected.
        if (target == null || (!target.hasPlayedBefore() && !target.isOnline())) {
            sender.sendMessage(plugin.getMessage("player-not-found"));
            return;
        }

        List<String> economies = plugin.getEconomies();
        if (economies.isEmpty()) {
            sender.sendMessage(plugin.getMessage("no-economies"));
            return;
        }

        // Falls back to the name as typed when the server has no stored name for that player.
        String name = target.getName() != null ? target.getName() : args[1];
        sender.sendMessage(plugin.getMessage("balance-header", name));

        for (String eco : economies) {
            double bal = plugin.getBalance(target.getUniqueId(), eco);
            // The display name comes from economies.<id>.name and defaults to the id itself; the
            // balance is shown with two decimals, so 12.5 prints as 12.50.
            String ecoName = plugin.getConfig().getString(
                    "economies." + eco + ".name", eco);
            sender.sendMessage(plugin.getMessage(
                    "balance-entry", ecoName, eco, String.format("%.2f", bal)));
        }
    }

    // ── /gemengine eco <set|add|remove> <economy> <player> <amount>
    private void handleEco(CommandSender sender, String[] args) {
        // Exactly five words are required: eco, action, economy, player and amount.
        if (args.length != 5) {
            sender.sendMessage(plugin.getMessage("eco-usage"));
            return;
        }

        String action    = args[1].toLowerCase();
        // Economy ids are lowercased here and again inside the plugin, so GEMS and gems name the
        // same economy.
        String economy   = args[2].toLowerCase();

        if (!plugin.economyExists(economy)) {
            sender.sendMessage(plugin.getMessage("economy-not-found"));
            return;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[3]);
        if (target == null || (!target.hasPlayedBefore() && !target.isOnline())) {
            sender.sendMessage(plugin.getMessage("player-not-found"));
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[4]);
            // A negative amount is turned into the same NumberFormatException as unparsable text,
            // so both end in the invalid-amount message.
            if (amount < 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getMessage("invalid-amount"));
            return;
        }

        String targetName = target.getName() != null ? target.getName() : args[3];
        UUID targetUUID   = target.getUniqueId();

        // The action word is checked only after economy, player and amount have passed, so an
        // unknown action typed with a bad economy reports the economy error first.
        switch (action) {
            case "set" -> {
                plugin.setBalance(targetUUID, economy, amount);
                // The logged after-balance is read back from storage after the write, so it shows
                // what the database holds rather than the requested amount.
                plugin.getTransactionLogger().log("SET", sender.getName(), targetName, economy, amount, plugin.getBalance(targetUUID, economy));
                sender.sendMessage(plugin.getMessage(
                        "eco-set", targetName, economy, fmt(amount)));
            }
            case "add" -> {
                plugin.addBalance(targetUUID, economy, amount);
                plugin.getTransactionLogger().log("ADD", sender.getName(), targetName, economy, amount, plugin.getBalance(targetUUID, economy));
                sender.sendMessage(plugin.getMessage(
                        "eco-add", targetName, fmt(amount), economy));
            }
            case "remove" -> {
                plugin.removeBalance(targetUUID, economy, amount);
                plugin.getTransactionLogger().log("REMOVE", sender.getName(), targetName, economy, amount, plugin.getBalance(targetUUID, economy));
                sender.sendMessage(plugin.getMessage(
                        "eco-remove", targetName, fmt(amount), economy));
            }
            default -> sender.sendMessage(plugin.getMessage("unknown-action"));
        }
    }

    // ── /gemengine top <economy> [page]
    private void handleTop(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessage("top-usage"));
            return;
        }

        String economy = args[1].toLowerCase();
        if (!plugin.economyExists(economy)) {
            sender.sendMessage(plugin.getMessage("economy-not-found"));
            return;
        }

        int page = 1;
        if (args.length >= 3) {
            // Unparsable page text leaves the page at 1, and zero or negative numbers are clamped
            // up to 1.
            try { page = Math.max(1, Integer.parseInt(args[2])); }
            catch (NumberFormatException ignored) {}
        }

        // Page 3 gives an offset of (3 - 1) * 10 = 20, so the query skips the first twenty rows.
        int offset = (page - 1) * PAGE_SIZE;

        List<Map.Entry<UUID, Double>> entries =
                plugin.getDatabaseManager().getTopBalances(economy, PAGE_SIZE, offset);

        // An empty first page means the economy has no entries at all, while an empty later page
        // means the page lies past the end; each case has its own message.
        if (entries.isEmpty() && page == 1) {
            sender.sendMessage(plugin.getMessage("top-empty", economy));
            return;
        }

        if (entries.isEmpty()) {
            sender.sendMessage(plugin.getMessage("top-no-page", page));
            return;
        }

        String ecoName = plugin.getConfig().getString(
                "economies." + economy + ".name", economy);

        sender.sendMessage(plugin.getMessage("top-header", ecoName, page));

        // Ranks carry on across pages: with offset 20 the first row shown is rank 21.
        int rank = offset + 1;
        for (Map.Entry<UUID, Double> entry : entries) {
            String name = Bukkit.getOfflinePlayer(entry.getKey()).getName();
            // A player with no known name is shown as the first eight characters of their UUID
            // followed by an ellipsis.
            if (name == null) name = entry.getKey().toString().substring(0, 8) + "…";
            sender.sendMessage(plugin.getMessage(
                    "top-entry", rank, name, fmt(entry.getValue())));
            rank++;
        }
    }

    // ── /gemengine extensions list
    // ── /gemengine extensions load <dateiname>
    // ── /gemengine extensions unload <dateiname>
    private void handleExtensions(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessage("extensions-usage"));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "list"   -> handleExtensionsList(sender);
            case "load"   -> handleExtensionsLoad(sender, args);
            case "unload" -> handleExtensionsUnload(sender, args);
            default       -> sender.sendMessage(plugin.getMessage("extensions-usage"));
        }
    }

    private void handleExtensionsList(CommandSender sender) {
        // These names are the jar file names used as keys when extensions were loaded, which are
        // also the names load and unload take.
        Set<String> names = plugin.getLoadedExtensions().keySet();
        if (names.isEmpty()) {
            sender.sendMessage(plugin.getMessage("extensions-empty"));
            return;
        }
        sender.sendMessage(plugin.getMessage("extensions-header"));
        for (String name : names) {
            sender.sendMessage(plugin.getMessage("extensions-entry", name));
        }
    }

    private void handleExtensionsLoad(CommandSender sender, String[] args) {
        if (args.length != 3) {
            sender.sendMessage(plugin.getMessage("extensions-load-usage"));
            return;
        }
        String fileName = args[2];
        // Success means the jar now appears among the loaded extensions; a missing file, a jar
        // already loaded or a jar that yields no extension all report failure.
        boolean success = plugin.loadExtensionByFileName(fileName);
        if (success) {
            sender.sendMessage(plugin.getMessage("extensions-load-success", fileName));
        } else {
            sender.sendMessage(plugin.getMessage("extensions-load-failed", fileName));
        }
    }

    private void handleExtensionsUnload(CommandSender sender, String[] args) {
        if (args.length != 3) {
            sender.sendMessage(plugin.getMessage("extensions-unload-usage"));
            return;
        }
        String fileName = args[2];
        // Fails only when no extension is loaded under that exact file name.
        boolean success = plugin.unloadExtension(fileName);
        if (success) {
            sender.sendMessage(plugin.getMessage("extensions-unload-success", fileName));
        } else {
            sender.sendMessage(plugin.getMessage("extensions-unload-failed", fileName));
        }
    }

    // ── Tab Completion
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Senders without the admin permission get no suggestions at all.
        if (!sender.hasPermission("gemengine.admin")) return List.of();

        // args.length is the position being typed and its last element is the partial word; each
        // branch filters the candidates for that position by prefix, ignoring case.
        return switch (args.length) {
            case 1  -> filter(List.of("eco", "reload", "balance", "top", "extensions"), args[0]);
            case 2  -> switch (args[0].toLowerCase()) {
                case "balance"   -> onlinePlayers(args[1]);
                case "eco"       -> filter(List.of("set", "add", "remove"), args[1]);
                case "top"       -> filter(plugin.getEconomies(), args[1]);
                case "extensions"-> filter(List.of("list", "load", "unload"), args[1]);
                default          -> List.of();
            };
            case 3  -> switch (args[0].toLowerCase()) {
                case "eco"        -> filter(plugin.getEconomies(), args[2]);
                case "extensions" -> switch (args[1].toLowerCase()) {
                    case "load"   -> availableJarFiles(args[2]);
                    // The live key set is copied into a list because filter takes a List.
                    case "unload" -> filter(new ArrayList<>(plugin.getLoadedExtensions().keySet()), args[2]);
                    default       -> List.of();
                };
                default          -> List.of();
            };
            // Position 4 matters only for eco, where it holds the player name.
            case 4  -> "eco".equals(args[0].toLowerCase())
                    ? onlinePlayers(args[3]) : List.of();
            default -> List.of();
        };
    }

    // ── Hilfsmethoden

    // Spieler Offline oder Online auflösen
    private OfflinePlayer resolveOfflinePlayer(String name) {
        // An online player is preferred; otherwise the offline player record is returned, and
        // callers then check hasPlayedBefore on it.
        Player online = Bukkit.getPlayer(name);
        if (online != null) return online;
        return Bukkit.getOfflinePlayer(name); // gibt auch Offline-Spieler zurück
    }

    private List<String> onlinePlayers(String prefix) {
        // Only online players are suggested, even though the commands also accept players who are
        // offline.
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(prefix.toLowerCase()))
                .collect(Collectors.toList());
    }

    private List<String> filter(List<String> list, String prefix) {
        return list.stream()
                .filter(s -> s.toLowerCase().startsWith(prefix.toLowerCase()))
                .collect(Collectors.toList());
    }

    private List<String> availableJarFiles(String prefix) {
        File extensionsFolder = new File(plugin.getDataFolder(), "extensions");
        // The .jar suffix is matched with case; listFiles returns null when the folder is missing
        // or unreadable, which gives no suggestions.
        File[] files = extensionsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files == null) return List.of();
        return Arrays.stream(files)
                .map(File::getName)
                .filter(n -> n.toLowerCase().startsWith(prefix.toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * Two-decimal formatting shared by the amounts in eco and top messages.
     */
    private String fmt(double value) {
        return String.format("%.2f", value);
    }
}
