// Stand-in for Bukkit's PluginCommand: a command of plugin.yml handled by its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;
    private String permission;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
        this.executor = owner instanceof CommandExecutor ? (CommandExecutor) owner : null;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor != null ? executor : owner instanceof CommandExecutor ? (CommandExecutor) owner : null;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Refuses a sender without the command's permission; else runs the executor; when it returns
     * false, the usage is sent with <command> as the label. */
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Bukkit throws CommandException here; this stub throws IllegalStateException.
        if (!owner.isEnabled())
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owner.getName() + " - plugin is disabled.");
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to run this command.");
            return true;
        }
        if (executor == null)
            return false;
        // Bukkit wraps an exception from the executor in CommandException; this stub lets it
        // through unchanged.
        boolean success = executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n"))
                sender.sendMessage(line);
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // A completer that returns null leads straight to player names here; Bukkit then asks the
        // executor first.
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter ? (TabCompleter) executor : null;
        List<String> result = c == null ? null : c.onTabComplete(sender, this, alias, args);
        return result != null ? result : super.tabComplete(sender, alias, args);
    }
}
