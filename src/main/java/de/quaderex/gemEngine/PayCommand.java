/*
 * Runs /gpay by checking, in order, that the sender is a player, that there are three arguments,
 * that the economy exists, that the target is known and is not the sender, that the amount is
 * positive and that the payer can afford it. Each failure sends one message and returns before any
 * balance changes. A passing payment removes from the payer, adds to the target, logs the target's
 * new balance and tells both sides. Completion offers online names, then economy ids.
 */
package de.quaderex.gemEngine;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /gpay: a player pays another player from their own balance in one economy.
 */
public class PayCommand implements CommandExecutor, TabCompleter {

    private final GemEngine plugin;

    public PayCommand(GemEngine plugin) {
        this.plugin = plugin;
    }

    // ── /gpay <player> <economy> <amount>
    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        if (!(sender instanceof Player payer)) {
            sender.sendMessage(plugin.getMessage("pay-players-only"));
            return true;
        }

        if (args.length != 3) {
            sender.sendMessage(plugin.getMessage("pay-usage"));
            return true;
        }

        // Lowercased once here, so every later lookup and write uses the same id whatever case was
        // typed.
        String economy = args[1].toLowerCase();
        if (!plugin.economyExists(economy)) {
            sender.sendMessage(plugin.getMessage("economy-not-found"));
            return true;
        }

        // As in AdminCommand, an online player is preferred, and names that never joined are
        // rejected.
        Player online = Bukkit.getPlayer(args[0]);
        OfflinePlayer target = online != null ? online : Bukkit.getOfflinePlayer(args[0]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(plugin.getMessage("player-not-found"));
            return true;
        }

        // Compared by UUID, not by the typed name.
        if (target.getUniqueId().equals(payer.getUniqueId())) {
            sender.sendMessage(plugin.getMessage("pay-self"));
            return true;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[2]);
            // Written as !(amount > 0) so that NaN is refused as well.
            if (!(amount > 0)) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getMessage("invalid-amount"));
            return true;
        }

        // With 8 gems, paying 9 is refused and paying 8 is allowed, leaving 0.
        if (plugin.getBalance(payer.getUniqueId(), economy) < amount) {
            sender.sendMessage(plugin.getMessage("pay-insufficient", economy));
            return true;
        }

        // The check above means the floor in removeBalance never cuts the amount, so the payer
        // loses exactly what the target gains.
        plugin.removeBalance(payer.getUniqueId(), economy, amount);
        plugin.addBalance(target.getUniqueId(), economy, amount);

        // An offline player may have no name, so the typed name is shown instead.
        String targetName = target.getName() != null ? target.getName() : args[0];
        String shown = String.format("%.2f", amount);
        // The balance logged is the target's, read back after the addition.
        plugin.getTransactionLogger().log("PAY", payer.getName(), targetName, economy, amount,
                plugin.getBalance(target.getUniqueId(), economy));
        payer.sendMessage(plugin.getMessage("pay-sent", targetName, shown, economy));
        if (online != null) {
            online.sendMessage(plugin.getMessage("pay-received", payer.getName(), shown, economy));
        }
        return true;
    }

    // ── Tab Completion: online players, then economies
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // args.length includes the word being typed, so case 1 completes the first argument.
        List<String> options = switch (args.length) {
            case 1  -> Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
            case 2  -> plugin.getEconomies();
            default -> List.of();
        };
        // For example, "B" leaves Bob; an empty last word keeps every option.
        String prefix = args[args.length - 1].toLowerCase();
        return options.stream()
                .filter(s -> s.toLowerCase().startsWith(prefix))
                .collect(Collectors.toList());
    }
}
