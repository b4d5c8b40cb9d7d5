/*
 * Keeps each player's balance per economy as one row per (uuid, economy) in an SQLite file in the
 * data folder, and a missing row reads as 0. connect must run first, since it opens the single
 * shared connection and creates the table that every later call reaches through prepare. Read and
 * write failures are rethrown as IllegalStateException; only close logs them instead.
 */
package de.quaderex.gemEngine;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Stores balances in an SQLite database in the plugin's data folder: one row per player and
 * economy. A player with no row has a balance of 0.
 */
public class DatabaseManager {

    private final GemEngine plugin;
    /**
     * Null until connect succeeds; prepare dereferences it, so any balance call before connect
     * fails with a NullPointerException.
     */
    private Connection connection;

    public DatabaseManager(GemEngine plugin) {
        this.plugin = plugin;
    }

    public void connect() throws SQLException {
        File databaseFile = new File(plugin.getDataFolder(), "database.db");
        connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            // The composite primary key is what the ON CONFLICT clauses in setBalance and
            // addBalance match on, and IF NOT EXISTS keeps the rows from earlier runs.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS balances ("
                    + "uuid TEXT NOT NULL, economy TEXT NOT NULL, balance REAL NOT NULL, "
                    + "PRIMARY KEY (uuid, economy))");
        }
    }

    public void close() {
        // connect may have failed before the connection was made.
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to close the database: " + e.getMessage());
        }
    }

    // Legacy data.yml: each top-level key is a player's UUID, with economy id: balance under it.
    public void migrateFromDataYml(FileConfiguration data) {
        for (String uuid : data.getKeys(false)) {
            ConfigurationSection balances = data.getConfigurationSection(uuid);
            if (balances == null) continue;
            for (String economy : balances.getKeys(false)) {
                // Ids are lowercased, so a legacy "Coins" entry lands under "coins"; because
                // setBalance overwrites, a second run gives the same balances, not doubled ones.
                setBalance(UUID.fromString(uuid), economy.toLowerCase(), balances.getDouble(economy));
            }
        }
    }

    public double getBalance(UUID uuid, String economy) {
        try (PreparedStatement statement = prepare(
                "SELECT balance FROM balances WHERE uuid = ? AND economy = ?", uuid, economy);
             ResultSet result = statement.executeQuery()) {
            return result.next() ? result.getDouble(1) : 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read a balance", e);
        }
    }

    public void setBalance(UUID uuid, String economy, double amount) {
        // excluded.balance is the value from the VALUES clause, so an existing row is replaced
        // outright.
        update("INSERT INTO balances (uuid, economy, balance) VALUES (?, ?, ?) "
                + "ON CONFLICT (uuid, economy) DO UPDATE SET balance = excluded.balance", uuid, economy, amount);
    }

    public void addBalance(UUID uuid, String economy, double amount) {
        // A new row starts at amount and an existing one grows by it, e.g. 10 plus 2.5 stores
        // 12.5.
        update("INSERT INTO balances (uuid, economy, balance) VALUES (?, ?, ?) "
                + "ON CONFLICT (uuid, economy) DO UPDATE SET balance = balance + excluded.balance", uuid, economy, amount);
    }

    // Never leaves a balance below 0.
    public void removeBalance(UUID uuid, String economy, double amount) {
        // Parameters follow the placeholders: amount, then uuid and economy. With 12.5 stored,
        // removing 20 stores MAX(0, -7.5) = 0; a player with no row stays at an implied 0.
        update("UPDATE balances SET balance = MAX(0, balance - ?) WHERE uuid = ? AND economy = ?",
                amount, uuid, economy);
    }

    // Highest balance first; limit and offset are applied in the query.
    public List<Map.Entry<UUID, Double>> getTopBalances(String economy, int limit, int offset) {
        List<Map.Entry<UUID, Double>> entries = new ArrayList<>();
        // OFFSET counts skipped rows, so limit 10 with offset 10 returns the 11th to 20th highest.
        try (PreparedStatement statement = prepare("SELECT uuid, balance FROM balances WHERE economy = ? "
                + "ORDER BY balance DESC LIMIT ? OFFSET ?", economy, limit, offset);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                entries.add(Map.entry(UUID.fromString(result.getString(1)), result.getDouble(2)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read the top balances", e);
        }
        return entries;
    }

    private void update(String sql, Object... values) {
        try (PreparedStatement statement = prepare(sql, values)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to write a balance", e);
        }
    }

    // UUIDs are stored as text; every value goes in as a parameter.
    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are numbered from 1, hence i + 1; UUIDs become their string form to
            // match the TEXT column, and other values go to setObject as they are.
            statement.setObject(i + 1, values[i] instanceof UUID ? values[i].toString() : values[i]);
        }
        return statement;
    }
}
