// Stand-in for Bukkit's PluginCommand: a command declared in plugin.yml, run by its executor.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String[] args) {
        return executor.onCommand(sender, this, getName(), args);
    }

    public List<String> tabComplete(CommandSender sender, String[] args) {
        // With no word after the command, a server completes command names instead.
        return completer == null || args.length == 0 ? List.of() : completer.onTabComplete(sender, this, getName(), args);
    }
}
