/*
 * Shortcut for the rank subcommand of the powerperms command: its arguments are rewritten and
 * passed to that command's executor and tab completer.
 */
package eu.ixtator.powerperms.commands;

import eu.ixtator.powerperms.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class RankCmd implements CommandExecutor, TabCompleter {

    private Main plugin = Main.getPlugin(Main.class);

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // While the first word is being typed, the completer sees "player <partial>" and so
        // suggests player names. After that it sees the full rewritten form.
        return plugin.getCommand("powerperms").getTabCompleter().onTabComplete(sender, command, "powerperms", args.length == 1 ? new String[] {"player", args[0]} : transformArgs(args));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(ChatColor.RED + "Usage: /" + label + " <player> [rank] [time]");

            return true;
        }

        return plugin.getCommand("powerperms").getExecutor().onCommand(sender, command, "powerperms", transformArgs(args));
    }

    // Rewrites "<player> [rank] [time]" into "player <player> rank [rank] [time]" for the main command
    private final String[] transformArgs(String[] args) {
        // With only a player, "Steve" becomes "player Steve rank", so the main command receives no
        // rank value.
        if (args.length == 1)
            return new String[] {"player", args[0], "rank"};

        final List<String> argsList = new ArrayList<>(Arrays.asList("player", args[0], "rank"));

        // Later arguments keep their order: "Steve admin 7d" becomes "player Steve rank admin 7d".
        for (int i = 1; i < args.length; i++)
            argsList.add(args[i]);

        return argsList.toArray(new String[argsList.size()]);
    }
}
