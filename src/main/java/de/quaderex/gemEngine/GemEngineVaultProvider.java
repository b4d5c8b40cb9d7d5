/*
 * Implements Vault's Economy interface on top of the GemEngine plugin's balance store, so other
 * plugins can read and change player balances through Vault. Name-based calls first resolve a
 * player, then hand off to the OfflinePlayer overloads. Those overloads check that the provider is
 * enabled, then call the plugin's getBalance, removeBalance or addBalance, keyed by player UUID
 * and economy id. A world name selects an economy only when the config has an "economies.<world>"
 * section, and deposits ignore the world entirely. Every bank operation returns one shared
 * NOT_IMPLEMENTED response.
 */
package de.quaderex.gemEngine;

import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Adapter from Vault's {@link Economy} API to a GemEngine default economy.
 */
public class GemEngineVaultProvider implements Economy {

    private final GemEngine plugin;
    /**
     * A single instance, with zero amount and zero balance, is returned by every bank method.
     */
    private static final EconomyResponse BANKS_NOT_SUPPORTED = new EconomyResponse(
        0, 0, EconomyResponse.ResponseType.NOT_IMPLEMENTED,
        "GemEngine does not support bank accounts."
    );

    public GemEngineVaultProvider(GemEngine plugin) {
        this.plugin = plugin;
    }

    // --- Provider Info ---

    @Override
    public boolean isEnabled() {
        // Requires both an enabled plugin and a configured default economy id; every balance read
        // and transaction checks this first.
        return plugin.isEnabled() && plugin.getDefaultEconomyId() != null;
    }

    @Override
    public String getName() {
        return "GemEngine";
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        return 2;
    }

    // --- Formatting ---

    @Override
    public String format(double amount) {
        // Uses exact equality, so only 1.0 gets the singular name; 1.00001 prints as "1.00 Gems"
        // and 0 as "0.00 Gems".
        String name = (amount == 1.0) ? currencyNameSingular() : currencyNamePlural();
        // String.format uses the JVM default locale, so the decimal separator may be a comma.
        return String.format("%.2f %s", amount, name);
    }

    @Override
    public String currencyNamePlural() {
        String id = plugin.getDefaultEconomyId();
        if (id == null) return "Gems";
        // Reads economies.<id>.name, falling back to "Gems" when the key is absent.
        return plugin.getConfig().getString("economies." + id + ".name", "Gems");
    }

    @Override
    public String currencyNameSingular() {
        String id = plugin.getDefaultEconomyId();
        if (id != null) {
            String singular = plugin.getConfig().getString("economies." + id + ".name-singular", null);
            // A missing or blank name-singular falls through to deriving the singular from the
            // plural.
            if (singular != null && !singular.isBlank()) return singular;
        }
        String plural = currencyNamePlural();
        // Strips one trailing lowercase "s", e.g. "Gems" becomes "Gem"; a plural such as "Gold" is
        // returned unchanged for both forms.
        return plural.endsWith("s") ? plural.substring(0, plural.length() - 1) : plural;
    }

    // --- Accounts ---

    @Override
    public boolean hasAccount(String playerName) {
        // Any name, including null, counts as having an account, without asking the plugin.
        return true;
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        // Only a null player lacks an account.
        return player != null;
    }

    @Override
    public boolean hasAccount(String playerName, String worldName) {
        return hasAccount(playerName);
    }

    @Override
    public boolean hasAccount(OfflinePlayer player, String worldName) {
        return hasAccount(player);
    }

    @Override
    public double getBalance(String playerName) {
        return getBalance(playerName, null);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return getBalance(player, null);
    }

    @Override
    public double getBalance(String playerName, String world) {
        return getBalance(resolvePlayer(playerName), world);
    }

    @Override
    public double getBalance(OfflinePlayer player, String world) {
        // A null player or a disabled provider reads as a 0.0 balance instead of failing.
        if (player == null || !isEnabled()) return 0.0;
        return plugin.getBalance(player.getUniqueId(), resolveEconomyId(world));
    }

    @Override
    public boolean has(String playerName, double amount) {
        return has(playerName, null, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return has(player, null, amount);
    }

    @Override
    public boolean has(String playerName, String worldName, double amount) {
        return has(resolvePlayer(playerName), worldName, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, String worldName, double amount) {
        // With a disabled provider the balance reads as 0.0, so has(p, 0) is true but has(p, 5) is
        // false.
        return getBalance(player, worldName) >= amount;
    }

    // --- Transactions ---

    @Override
    public EconomyResponse withdrawPlayer(String playerName, double amount) {
        return withdrawPlayer(playerName, null, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return withdrawPlayer(player, null, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
        return withdrawPlayer(resolvePlayer(playerName), worldName, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
        if (player == null) {
            return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, "Player is null.");
        }
        if (!isEnabled()) {
            return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE,
                    "GemEngine Vault provider is not enabled.");
        }

        // The world may redirect the withdrawal to another economy, unlike deposits, which always
        // use the default.
        String id = resolveEconomyId(worldName);
        double balance = plugin.getBalance(player.getUniqueId(), id);
        // Example: a balance of 3 and an amount of 5 gives FAILURE, with amount 0 and balance 3 in
        // the response, and nothing is removed.
        if (balance < amount) {
            return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds.");
        }

        plugin.removeBalance(player.getUniqueId(), id, amount);
        // The new balance is read back from the plugin rather than computed, so the response shows
        // what removeBalance actually stored.
        double newBalance = plugin.getBalance(player.getUniqueId(), id);
        return new EconomyResponse(amount, newBalance, EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, double amount) {
        return depositPlayer(resolvePlayer(playerName), amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (player == null) {
            return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, "Player is null.");
        }
        if (!isEnabled()) {
            return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE,
                    "GemEngine Vault provider is not enabled.");
        }

        // The world is never consulted here, and the world-taking overloads drop it before calling
        // in, so every deposit lands in the default economy.
        String id = plugin.getDefaultEconomyId();
        plugin.addBalance(player.getUniqueId(), id, amount);
        double newBalance = plugin.getBalance(player.getUniqueId(), id);
        return new EconomyResponse(amount, newBalance, EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
        // The world name is discarded; see the OfflinePlayer deposit.
        return depositPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
        return depositPlayer(player, amount);
    }

    // --- Banks (not supported) ---

    @Override
    public EconomyResponse createBank(String name, String player) {
        return BANKS_NOT_SUPPORTED;
    }

    @Override
    public EconomyResponse createBank(String name, OfflinePlayer player) {
        return BANKS_NOT_SUPPORTED;
    }

    @Override
    public EconomyResponse deleteBank(String name) {
        return BANKS_NOT_SUPPORTED;
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        return BANKS_NOT_SUPPORTED;
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        return BANKS_NOT_SUPPORTED;
    }

    @Override
    public EconomyResponse bankWithdraw(String name, double amount) {
        return BANKS_NOT_SUPPORTED;
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        return BANKS_NOT_SUPPORTED;
    }

    @Override
    public EconomyResponse isBankOwner(String name, String playerName) {
        return BANKS_NOT_SUPPORTED;
    }

    @Override
    public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
        return BANKS_NOT_SUPPORTED;
    }

    @Override
    public EconomyResponse isBankMember(String name, String playerName) {
        return BANKS_NOT_SUPPORTED;
    }

    @Override
    public EconomyResponse isBankMember(String name, OfflinePlayer player) {
        return BANKS_NOT_SUPPORTED;
    }

    @Override
    public List<String> getBanks() {
        // No banks exist, so the list is always empty.
        return List.of();
    }

    @Override
    public boolean createPlayerAccount(String playerName) {
        // Reports success without touching the plugin, matching hasAccount(String).
        return true;
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        return player != null;
    }

    @Override
    public boolean createPlayerAccount(String playerName, String worldName) {
        return createPlayerAccount(playerName);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
        return createPlayerAccount(player);
    }

    // --- Helpers ---

    private OfflinePlayer resolvePlayer(String name) {
        // An online player with that name is preferred; otherwise the offline lookup by name is
        // used.
        Player online = Bukkit.getPlayer(name);
        return online != null ? online : Bukkit.getOfflinePlayer(name);
    }

    private String resolveEconomyId(String worldName) {
        if (worldName == null || worldName.isBlank()) {
            return plugin.getDefaultEconomyId();
        }
        // A world name becomes the economy id only when a config section economies.<world> exists.
        // For example, "nether" with economies.nether resolves to "nether", while "world" without
        // a section resolves to the default id.
        if (plugin.getConfig().contains("economies." + worldName)) {
            return worldName;
        }
        return plugin.getDefaultEconomyId();
    }
}
