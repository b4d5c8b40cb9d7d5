/*
 * Appends one line per balance change to transactions.log in the data folder, opening and creating
 * the file on each call so no handle is kept open; a failed write only logs a warning.
 */
package de.quaderex.gemEngine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Appends one line per balance change to transactions.log in the plugin's data folder.
 */
public class TransactionLogger {

    private final GemEngine plugin;
    private final File logFile;

    public TransactionLogger(GemEngine plugin) {
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), "transactions.log");
    }

    public void log(String action, String actor, String target, String economy, double amount, double balanceAfter) {
        // Truncating to seconds drops the fraction from the timestamp; a line ends like "ADD
        // CONSOLE -> Alice gems 2.50 (balance: 12.50)", and %n gives the platform's line
        // separator.
        String line = String.format("[%s] %s %s -> %s %s %.2f (balance: %.2f)%n",
                LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS), action, actor, target, economy, amount, balanceAfter);
        try {
            Files.writeString(logFile.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to write transactions.log: " + e.getMessage());
        }
    }
}
