/*
 * Handles the nick command. With no argument a player clears his nick, with one he sets his own,
 * and with two a sender holding powerperms.nick.others sets or resets another online player's
 * nick. The off and reset words re-enter onCommand with no arguments and the affected player as
 * sender, so clearing always takes the first branch. Before a nick is stored, & codes the sender
 * may not use are stripped and the rest become colour codes. Each change is logged and reported.
 */
package eu.ixtator.powerperms.commands;

import eu.ixtator.core.utils.Completes;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.permissible.PermissiblePlayer;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class Nick implements CommandExecutor, TabCompleter {

    private Main plugin = Main.getPlugin(Main.class);

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        final Completes completes = new Completes(args);

        // Suggests the reset words for the first argument and online names for the second, each
        // only behind its permission.
        if (args.length == 1 && sender.hasPermission("powerperms.nick"))
            completes.add("off").add("reset");

        if (args.length == 2 && sender.hasPermission("powerperms.nick.others"))
            Bukkit.getOnlinePlayers().forEach(p -> completes.add(p.getName()));

        return completes.list;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Clearing stores a null nick. A console sender is turned away because it has no
        // PermissiblePlayer.
        if (args.length == 0) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only a player can clear their nick.");

                return true;
            }

            final PermissiblePlayer player = plugin.getPlayerManager().getPlayer((Player) sender);

            player.setNick(null);
            plugin.logger.notice(player.player.getName() + " has cleared their nick.");
            player.player.sendMessage(ChatColor.GREEN + "Your nick has been cleared.");

            return true;
        }

        if (args.length == 1) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only a player can change their nick.");

                return true;
            }

            final PermissiblePlayer player = plugin.getPlayerManager().getPlayer((Player) sender);

            // Delegates to the no-argument branch with the player as sender, so that branch's
            // Player check passes.
            if (args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("reset"))
                return onCommand(player.player, command, label, new String[0]);

            // Stripping must run before translateAlternateColorCodes, because after translation
            // the & codes are no longer there to match.
            final String nick = ChatColor.translateAlternateColorCodes('&', stripUnallowedCodes(player.player, args[0]));

            player.setNick(nick);
            plugin.logger.notice(player.player.getName() + " has changed their nick to " + nick);
            player.player.sendMessage(ChatColor.GREEN + "Your nick has been set to " + nick);

            return true;
        }

        if (args.length == 2) {
            if (!sender.hasPermission("powerperms.nick.others")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to do that.");

                return true;
            }

            if (Bukkit.getPlayer(args[1]) == null) {
                sender.sendMessage(ChatColor.RED + "Player not found.");

                return true;
            }

            final PermissiblePlayer player = plugin.getPlayerManager().getPlayer(Bukkit.getPlayer(args[1]));

            // Resetting is delegated as if the target cleared their own nick
            if (args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("reset"))
                return onCommand(player.player, command, label, new String[0]);

            // The codes allowed here are those of the sender, not of the target.
            final String nick = ChatColor.translateAlternateColorCodes('&', stripUnallowedCodes(sender, args[0]));

            player.setNick(nick);
            plugin.logger.notice(sender.getName() + " has changed " + player.player.getName() + "'s nick to " + nick);
            sender.sendMessage(ChatColor.GREEN + player.player.getName() + "'s nick has been set to " + nick);
            player.player.sendMessage(ChatColor.GREEN + sender.getName() + " has changed your nick to " + nick);

            return true;
        }

        sender.sendMessage("Usage: /" + label + " [nick:reset] [player]");

        return true;
    }

    /**
     * Each pattern removes a run of & signs together with the code letter after it, so "&&cHi"
     * becomes "Hi" without the colour permission. Colour (0-9, a-f), format (l-o) and magic (k)
     * are checked separately, and any other letter is left as typed.
     */
    private String stripUnallowedCodes(CommandSender sender, String nick) {
        if (!sender.hasPermission("powerperms.nick.color"))
            nick = nick.replaceAll("&+[a-fA-F0-9]", "");

        if (!sender.hasPermission("powerperms.nick.format"))
            nick = nick.replaceAll("&+[l-oL-O]", "");

        if (!sender.hasPermission("powerperms.nick.magic"))
            nick = nick.replaceAll("&+[kK]", "");

        return nick;
    }
}
