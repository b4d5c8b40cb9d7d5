// Stand-in for a Minecraft server: it loads plug-ins from <folder>/plugins and reads console lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Objects;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Server {

    /** The console: it has every permission and prints what it is sent. */
    public static final CommandSender CONSOLE = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public void sendMessage(String message) {
            System.out.println(message);
        }
    };

    private Server() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        start(new File(args[0]));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.equals("stop"); ) {
            try {
                if (!line.isBlank()) run(line, CONSOLE);
            } catch (RuntimeException e) {
                // As on a server, a failing command is reported and the server goes on.
                System.out.println("An internal error occurred: " + e);
            }
        }
        stop();
    }

    /** Enables Vault, PlaceholderAPI and every jar in <folder>/plugins. */
    public static void start(File folder) throws Exception {
        for (String name : new String[] {"Vault", "PlaceholderAPI"}) {
            YamlConfiguration yml = new YamlConfiguration();
            yml.set("name", name);
            // These two are empty plug-ins present only by name; the real Vault and PlaceholderAPI
            // bring their own code and services.
            JavaPlugin plugin = new JavaPlugin() { };
            plugin.init(new PluginDescriptionFile(yml), new File(folder, "plugins/" + name));
            Bukkit.getPluginManager().enablePlugin(plugin);
        }
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Each jar is enabled as soon as it is loaded, in listing order, with no onLoad call;
        // Bukkit loads every plug-in first and enables them in depend and softdepend order.
        for (File jar : jars == null ? new File[0] : jars) load(jar, folder);
    }

    /** Loads a plug-in from a jar or a classes folder, with a class loader of its own, and enables it. */
    public static JavaPlugin load(File source, File folder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, Server.class.getClassLoader());
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream())) {
            description = new PluginDescriptionFile(YamlConfiguration.loadConfiguration(reader));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
        plugin.init(description, new File(folder, "plugins/" + description.getName()));
        Bukkit.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    /** Disables every plug-in. */
    public static void stop() {
        // Plug-ins are disabled in enabling order, whereas Bukkit disables them from last to
        // first.
        Bukkit.getPluginManager().getPlugins().forEach(Bukkit.getPluginManager()::disablePlugin);
    }

    /** Runs one console line, as the given sender where it is a command. */
    public static void run(String line, CommandSender sender) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join" -> Bukkit.join(words[1]);
            case "quit" -> ((Player) Bukkit.getOfflinePlayer(words[1])).setOnline(false);
            case "op" -> ((Player) Bukkit.getOfflinePlayer(words[1])).setOp(true);
            case "as" -> {
                Player player = Bukkit.getPlayer(words[1]);
                if (player == null) System.out.println(words[1] + " is not online.");
                else run(line.substring(line.indexOf(' ', 3) + 1), player);
            }
            case "tab" -> {
                String[] tab = line.substring(4).split(" ", -1);
                PluginCommand command = command(tab[0]);
                if (command != null) System.out.println(command.tabComplete(sender, Arrays.copyOfRange(tab, 1, tab.length)));
            }
            case "vault" -> vault(words);
            case "papi" -> {
                String text = line.substring(line.indexOf(' ', 11) + 1);
                System.out.println(PlaceholderExpansion.setPlaceholders(Bukkit.getOfflinePlayer(words[2]), text));
            }
            default -> {
                PluginCommand command = command(words[0]);
                if (command != null) command.execute(sender, Arrays.copyOfRange(words, 1, words.length));
            }
        }
    }

    private static PluginCommand command(String name) {
        PluginCommand command = Bukkit.getPluginManager().getPlugins().stream().filter(JavaPlugin::isEnabled)
                .map(plugin -> plugin.getCommand(name)).filter(Objects::nonNull).findFirst().orElse(null);
        if (command == null) System.out.println("Unknown command: " + name);
        return command;
    }

    /** vault balance|has|deposit|withdraw <player> [amount] [world], by player name as another plug-in calls it. */
    private static void vault(String[] words) {
        Economy economy = Bukkit.getServicesManager().load(Economy.class);
        if (economy == null) {
            System.out.println("No Economy provider is registered.");
            return;
        }
        String name = words[2];
        double amount = words.length > 3 ? Double.parseDouble(words[3]) : 0;
        String world = words.length > 4 ? words[4] : null;
        System.out.println(switch (words[1]) {
            case "balance" -> {
                double balance = economy.getBalance(name);
                yield balance + " (" + economy.format(balance) + ")";
            }
            case "has" -> economy.has(name, world, amount);
            case "deposit" -> economy.depositPlayer(name, world, amount);
            case "withdraw" -> economy.withdrawPlayer(name, world, amount);
            default -> "Unknown vault call: " + words[1];
        });
    }
}
