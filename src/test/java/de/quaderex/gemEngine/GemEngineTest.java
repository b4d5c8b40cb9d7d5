/*
 * Each test starts Server in a fresh temporary folder, loads GemEngine from target/classes, joins
 * Alice and Bob, and stops the server afterwards; restart repeats stop and start on the same
 * folder to check what survives. Commands run as console lines, and run captures what they print,
 * so most assertions compare exact text with color codes and newlines included. Balances are read
 * through plugin.getBalance with the UUID that Player.offlineUUID gives for a name.
 */
package de.quaderex.gemEngine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quaderex.gemEngine.api.GemEngineExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/** Runs GemEngine from target/classes in the stand-in server and drives it through console lines. */
class GemEngineTest {

    /**
     * JUnit makes a new empty folder for each test, so no data carries over between tests.
     */
    @TempDir
    File server;
    File data;
    GemEngine plugin;

    /** An extension that records what it is given. */
    public static class Probe implements GemEngineExtension {
        /**
         * Static so the test can read what the loaded extension recorded across restarts; it is
         * cleared before use because every test shares it.
         */
        static final List<String> events = new ArrayList<>();

        public void onEnable(GemEngine plugin) {
            // Records isEnabled at call time, so "enable true" shows the hook runs once the plugin
            // is enabled.
            events.add("enable " + plugin.isEnabled());
        }

        public void onDisable() {
            events.add("disable");
        }
    }

    @BeforeEach
    void start() throws Exception {
        Server.start(server);
        plugin = (GemEngine) Server.load(new File("target/classes"), server);
        data = plugin.getDataFolder();
        // Joining makes both names known, which the player checks in the commands rely on.
        run("join Alice", "join Bob");
    }

    @AfterEach
    void stop() {
        Server.stop();
    }

    /**
     * The server field keeps its folder, so the data folder and database survive while plugin
     * points to the new instance.
     */
    void restart() throws Exception {
        stop();
        start();
    }

    static String run(String... lines) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            for (String line : lines) Server.run(line, Server.CONSOLE);
        } finally {
            // Restored in finally so a failing line does not leave System.out captured for later
            // tests.
            System.setOut(console);
        }
        return out.toString();
    }

    double balance(String name, String economy) {
        return plugin.getBalance(Player.offlineUUID(name), economy);
    }

    // ── Start, the permission gate, reload, extensions, tab completion

    @Test
    void startWritesFilesAndRegistersVault() {
        for (String file : List.of("config.yml", "messages.yml", "extensions", "database.db")) {
            assertTrue(new File(data, file).exists(), file);
        }
        assertInstanceOf(GemEngineVaultProvider.class, Bukkit.getServicesManager().load(Economy.class));
        // After the server stops the lookup returns null, so disabling unregisters the provider.
        Server.stop();
        assertNull(Bukkit.getServicesManager().load(Economy.class));
    }

    @Test
    void adminCommandNeedsPermissionAndAShownSubcommand() {
        // The permission message goes to Bob, hence the [Bob] prefix; the second line is the empty
        // completion list.
        assertEquals("[Bob] §cYou do not have permission to do that.\n[]\n", run("as Bob gemengine eco", "as Bob tab gemengine "));
        String usage = "§eUsage: /gemengine <eco|balance|top|reload|extensions>\n";
        // No subcommand and an unknown one both print the usage.
        assertEquals(usage + usage, run("gemengine", "gemengine nope"));
    }

    @Test
    void reloadShowsEditedMessages() throws Exception {
        // Only admin-usage is left, and its & color code comes back as §.
        Files.writeString(new File(data, "messages.yml").toPath(), "admin-usage: '&eEdited'");
        // endsWith leaves whatever reload prints out of the comparison.
        assertTrue(run("gemengine reload", "gemengine").endsWith("\n§eEdited\n"));
    }

    @Test
    void extensionsLoadAtStartUnloadAndLoadAgain() throws Exception {
        // Each jar holds only a service file: probe names the Probe class, broken names a class
        // that does not exist.
        for (String provider : List.of("probe", "broken")) {
            String name = "extensions/" + provider + ".jar";
            try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(data, name)))) {
                jar.putNextEntry(new ZipEntry("META-INF/services/" + GemEngineExtension.class.getName()));
                jar.write((provider.equals("probe") ? Probe.class.getName() : "example.Missing").getBytes());
            }
        }
        Probe.events.clear();
        restart();
        // One entry only: the broken jar neither stops start-up nor reaches Probe.
        assertEquals(List.of("enable true"), Probe.events);
        String out = run("gemengine extensions list", "gemengine extensions unload probe.jar", "gemengine extensions list",
                "gemengine extensions load probe.jar", "gemengine extensions load missing.jar",
                "gemengine extensions unload missing.jar");
        Server.stop();
        // Unload adds disable, load adds enable, and Server.stop adds the last disable.
        assertEquals(List.of("enable true", "disable", "enable true", "disable"), Probe.events);
        assertEquals("§6Loaded extensions:\n§7- probe.jar\n§aExtension probe.jar unloaded.\n§7No extensions loaded.\n"
                + "§aExtension probe.jar loaded.\n§cCould not load extension missing.jar.\n"
                + "§cExtension missing.jar is not loaded.\n", out);
    }

    @Test
    void tabCompletesEachWord() {
        // Word by word: subcommands, eco actions, economies, a player filtered by "Al", economies
        // filtered by "c", extension actions, then nothing to unload.
        assertEquals("[eco, reload, balance, top, extensions]\n[set, add, remove]\n[gems, coins]\n[Alice]\n[coins]\n"
                        + "[list, load, unload]\n[]\n",
                run("tab gemengine ", "tab gemengine eco ", "tab gemengine eco add ", "tab gemengine eco add gems Al",
                        "tab gemengine top c", "tab gemengine extensions ", "tab gemengine extensions unload "));
    }

    // ── Balances

    @Test
    void ecoSetAddRemoveStoreAndLog() throws Exception {
        // Worked through: set 10, add 2.5 gives 12.50, and removing 20 clamps at 0 while the
        // message still reports 20.00.
        assertEquals("§aSet Alice's gems balance to 10.00.\n§aAdded 2.50 gems to Alice.\n§aRemoved 20.00 gems from Alice.\n",
                run("gemengine eco set gems Alice 10", "gemengine eco add gems Alice 2.5", "gemengine eco remove gems Alice 20"));
        assertEquals(0, balance("Alice", "gems"));
        List<String> log = Files.readAllLines(new File(data, "transactions.log").toPath());
        assertEquals(3, log.size());
        // The second log line is the add, logged with the balance after it.
        assertTrue(log.get(1).endsWith("ADD CONSOLE -> Alice gems 2.50 (balance: 12.50)"), log.get(1));
    }

    @Test
    void ecoRefusesBadInput() {
        // Each refusal in turn: missing amount, unknown economy, unknown player, negative and
        // non-numeric amounts, unknown action.
        assertEquals("""
                §eUsage: /gemengine eco <set|add|remove> <economy> <player> <amount>
                §cEconomy not found.
                §cPlayer not found.
                §cInvalid amount.
                §cInvalid amount.
                §cUnknown action. Use set, add or remove.
                """, run("gemengine eco set gems Alice", "gemengine eco set nope Alice 1", "gemengine eco set gems Nobody 1",
                "gemengine eco set gems Alice -1", "gemengine eco set gems Alice x", "gemengine eco give gems Alice 1"));
        assertEquals(0, balance("Alice", "gems"));
    }

    @Test
    void balanceListsEveryEconomy() {
        run("gemengine eco set coins Bob 3");
        // Every economy is listed in order, and a player with no gems row shows 0.00.
        assertEquals("§6Balances of Bob:\n§7- Gems (gems): §f0.00\n§7- Coins (coins): §f3.00\n", run("gemengine balance Bob"));
    }

    @Test
    void topPagesByTenHighestFirst() {
        assertEquals("§7No balances for gems yet.\n", run("gemengine top gems"));
        // Top1 to Top11 get balances 1 to 11.
        for (int i = 1; i <= 11; i++) run("join Top" + i, "gemengine eco set gems Top" + i + " " + i);
        String first = run("gemengine top gems");
        assertTrue(first.startsWith("§6Top Gems - page 1:\n§7#1 Top11: §f11.00\n"), first);
        assertEquals(11, first.lines().count());
        // Ranks continue across pages, so page 2 opens at #11.
        assertEquals("§6Top Gems - page 2:\n§7#11 Top1: §f1.00\n§cPage 3 does not exist.\n",
                run("gemengine top gems 2", "gemengine top gems 3"));
    }

    @Test
    void restartKeepsBalancesAndMigratesDataYml() throws Exception {
        run("gemengine eco set gems Alice 4");
        Files.writeString(new File(data, "data.yml").toPath(), "'" + Player.offlineUUID("Bob") + "':\n  Coins: 7.5\n");
        restart();
        assertEquals(4, balance("Alice", "gems"));
        // Read under the lowercased id, coins.
        assertEquals(7.5, balance("Bob", "coins"));
        assertFalse(new File(data, "data.yml").exists());
        // The legacy file is renamed, not deleted.
        assertTrue(new File(data, "data.yml.migrated").exists());
    }

    @Test
    void vaultUsesTheDefaultEconomyAndRefusesOverdrafts() {
        run("gemengine eco set coins Alice 5");
        // Plain Vault calls leave coins' 5 alone: deposit 10 gives 10, withdrawing 11 fails with
        // 10 kept, 9 leaves 1 (singular Gem), the trailing coins word takes 2 from coins' 5, and
        // depositing 4 brings the first balance to 5 (plural Gems).
        assertEquals("""
                SUCCESS amount=10.0 balance=10.0 error=null
                true
                FAILURE amount=0.0 balance=10.0 error=Insufficient funds.
                SUCCESS amount=9.0 balance=1.0 error=null
                1.0 (1.00 Gem)
                SUCCESS amount=2.0 balance=3.0 error=null
                SUCCESS amount=4.0 balance=5.0 error=null
                5.0 (5.00 Gems)
                """, run("vault deposit Alice 10", "vault has Alice 10", "vault withdraw Alice 11", "vault withdraw Alice 9",
                "vault balance Alice", "vault withdraw Alice 2 coins", "vault deposit Alice 4", "vault balance Alice"));
    }

    // ── /gpay

    @Test
    void payMovesTheAmountAndTellsBoth() throws Exception {
        run("gemengine eco set gems Alice 8");
        // Alice's 8 less 5 leaves 3 and Bob gets 5; messages to each player carry that player's
        // name in brackets.
        assertEquals("[Alice] §aYou paid Bob 5.00 gems.\n[Bob] §aAlice paid you 5.00 gems.\n", run("as Alice gpay Bob gems 5"));
        assertEquals(3, balance("Alice", "gems"));
        assertEquals(5, balance("Bob", "gems"));
        // The logged balance is Bob's, the recipient's.
        assertTrue(Files.readString(new File(data, "transactions.log").toPath()).contains("PAY Alice -> Bob gems 5.00 (balance: 5.00)"));
        assertEquals("[Bob]\n[gems, coins]\n", run("as Alice tab gpay B", "as Alice tab gpay Bob "));
    }

    @Test
    void payRefusalsMoveNothing() {
        run("gemengine eco set gems Alice 8");
        // The first line has no prefix because that refusal goes to the console; 0 and x are
        // invalid, and 9 exceeds Alice's 8.
        assertEquals("""
                §cOnly players can pay.
                [Alice] §eUsage: /gpay <player> <economy> <amount>
                [Alice] §cEconomy not found.
                [Alice] §cPlayer not found.
                [Alice] §cYou cannot pay yourself.
                [Alice] §cInvalid amount.
                [Alice] §cInvalid amount.
                [Alice] §cYou do not have enough gems.
                """, run("gpay Bob gems 1", "as Alice gpay Bob gems", "as Alice gpay Bob nope 1", "as Alice gpay Nobody gems 1",
                "as Alice gpay Alice gems 1", "as Alice gpay Bob gems 0", "as Alice gpay Bob gems x", "as Alice gpay Bob gems 9"));
        assertEquals(8, balance("Alice", "gems"));
        assertEquals(0, balance("Bob", "gems"));
    }

    // ── Placeholders

    @Test
    void placeholdersShowBalances() {
        run("gemengine eco set gems Alice 12.5");
        // Coins has no row and shows 0.00; the unknown economy is left as written.
        assertEquals("Gems: 12.50, Coins: 0.00 %gemengine_nope%\n",
                run("papi parse Alice Gems: %gemengine_gems%, Coins: %gemengine_coins% %gemengine_nope%"));
    }
}
