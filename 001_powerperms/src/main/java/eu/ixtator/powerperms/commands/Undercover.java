/*
 * Lets a player appear under another rank through the undercover command, or stops that. The
 * one-argument form checks the sender and the word, then re-issues the command from the console
 * with the sender's name added, so every change is applied by the two-argument branch. That branch
 * sets or clears the online target's undercover rank and reports to both sides.
 */
package eu.ixtator.powerperms.commands;

import eu.ixtator.core.player.LanguagePlayer;
import eu.ixtator.core.utils.Completes;
import eu.ixtator.core.utils.Placeholders;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.permissible.PermissiblePlayer;
import eu.ixtator.powerperms.permissible.Rank;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class Undercover implements CommandExecutor, TabCompleter {

    final Main plugin = Main.getPlugin(Main.class);

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        Completes completes = new Completes(args);

        // First argument: all rank keys and the three stop words. Second argument: online player
        // names.
        if (args.length == 1) {
            if (!sender.hasPermission("powerperms.undercover"))
                return completes.list;

            plugin.ranks.keySet().forEach(completes::add);
            Arrays.asList("reset", "off", "none").forEach(completes::add);
        }

        if (args.length == 2) {
            if (!sender.hasPermission("powerperms.undercover.others"))
                return completes.list;

            Bukkit.getOnlinePlayers().forEach(p -> completes.add(p.getName()));
        }

        return completes.list;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        final LanguagePlayer msg = plugin.getPermissiblePlayer(sender);

        if (args.length == 1) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can go undercover.");

                return true;
            }

            if (!sender.hasPermission("powerperms.undercover")) {
                msg.sendMessage("no-permission", null);

                return true;
            }

            // Valid words are a known rank key or reset, off or none, the same words the
            // two-argument branch accepts.
            if (plugin.ranks.get(args[0]) == null && !args[0].equalsIgnoreCase("reset") && !args[0].equalsIgnoreCase("off") && !args[0].equalsIgnoreCase("none")) {
                msg.sendMessage("rank-does-not-exist", null);

                return true;
            }

            // Runs the two-argument form from the console for the sender
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "undercover " + args[0] + " " + sender.getName());

            return true;
        }

        // When reached through the console dispatch, the permission check and the confirmation
        // message apply to the console, while the player gets the start or stop message.
        if (args.length == 2) {
            if (!sender.hasPermission("powerperms.undercover.others")) {
                msg.sendMessage("no-permission", null);

                return true;
            }

            if (Bukkit.getPlayer(args[1]) == null) {
                msg.sendMessage("player-not-found", null);

                return true;
            }

            final PermissiblePlayer player = plugin.getPlayerManager().getPlayer(Bukkit.getPlayer(args[1]));

            // Setting null on the player's ranks ends undercover. The stop words are matched
            // without regard to case.
            if (args[0].equalsIgnoreCase("reset") || args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("none")) {
                player.getRanks().setUndercover(null);

                msg.sendMessage("undercover-stop-other", new Placeholders().add("%player%", player.player.getName()).get());
                player.sendMessage("undercover-stop", null);

                return true;
            }

            // Checked again because this branch can also be run directly with any word.
            if (plugin.ranks.get(args[0]) == null) {
                msg.sendMessage("rank-does-not-exist", null);

                return true;
            }

            final Rank undercover = plugin.ranks.get(args[0]);

            player.getRanks().setUndercover(undercover);

            msg.sendMessage("undercover-start-other", new Placeholders().add("%player%", player.player.getName()).add("%rank%", undercover.name).get());
            player.sendMessage("undercover-start", new Placeholders().add("%rank%", undercover.name).get());

            return true;
        }

        // Zero arguments, or more than two, show the usage with the label that was typed.
        msg.sendMessage("undercover-usage", new Placeholders().add("%label%", label).get());

        return true;
    }
}
