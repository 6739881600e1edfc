// Stand-in for the maker's core library: the base of a plugin's main command, handling the
// `help`, `version` and `reload` subcommands (permission `<name>.<sub>`).
package eu.ixtator.core;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public abstract class MainCommand implements CommandExecutor {

    protected final TaigaPlugin plugin;
    protected final ChatColor color;
    private final String commandName;

    public MainCommand(TaigaPlugin plugin, ChatColor color, String name) {
        this.plugin = plugin;
        this.color = color;
        this.commandName = name;
    }

    public abstract void help(CommandSender sender, String label, String[] args);

    public abstract void reload(CommandSender sender, String label, String[] args);

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0)
            return false;
        String sub = args[0].toLowerCase();
        if (!sub.equals("help") && !sub.equals("version") && !sub.equals("reload"))
            return false;
        if (!sender.hasPermission(commandName + "." + sub)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to do that.");
            return true;
        }
        switch (sub) {
            case "help":
                help(sender, label, args);
                break;
            case "version":
                sender.sendMessage(color + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
                break;
            default:
                reload(sender, label, args);
        }
        return true;
    }
}
