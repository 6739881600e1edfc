/*
 * Handles the /rank command, which sets a named player's rank and, if that player is online,
 * reloads their permissions and display name. Without a database connection the rank goes into the
 * plugin config and everything runs at once on the calling thread. With one, the SQL update runs
 * in an async task, then a main-thread task notifies the player, reapplies permissions and logs.
 * The player's stored entry is then reloaded in a further async task.
 */
package eu.ixtator.powerperms.commands;

import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.Permissions;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class Rank implements CommandExecutor {
  
  private Main plugin;
  
  public Rank(Main plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    
    // Returning true after the usage text stops Bukkit from also printing the command's default
    // usage message.
    if (args.length != 2) {
      sender.sendMessage(ChatColor.RED + "Usage: /rank <player> <rank>");
      return true;
    }
    
    OfflinePlayer player = null;
    
    // Any exception from the name lookup is swallowed, leaving player null so it is reported as
    // not found.
    try {
      player = Bukkit.getOfflinePlayer(args[0]);
    } catch (Exception ignored) { }
    
    if (player == null) {
      sender.sendMessage(ChatColor.RED + "Player not found.");
      return true;
    }
    
    // Captured as final locals so the nested anonymous tasks can read them.
    final UUID playerUuid = player.getUniqueId();
    
    final String uuid = playerUuid.toString();
    
    if (Main.mysql == null) {
      
      // For example, "/rank Steve admin" sets players.<Steve's UUID>.rank to "admin", and
      // saveConfig writes that to disk before any reload reads it.
      plugin.getConfig().set("players." + uuid + ".rank", args[1]);
      
      plugin.saveConfig();
      
      // Looked up by the UUID whose rank was set, not by a name prefix that may match another
      // online player.
      if (Bukkit.getPlayer(playerUuid) != null) {
        Player onlineplayer = Bukkit.getPlayer(playerUuid);
        onlineplayer.sendMessage(ChatColor.GRAY + "[" + ChatColor.GREEN + "PowerPerms" + ChatColor.GRAY + "] "
            + ChatColor.GREEN + sender.getName() + " has changed your rank to " + args[1] + ".");
        onlineplayer.sendMessage(ChatColor.GRAY + "[" + ChatColor.GREEN + "PowerPerms" + ChatColor.GRAY + "] "
            + ChatColor.GREEN + "Reloading your permissions...");
        // Permissions are cleared before being added so nodes from the old rank do not linger, and
        // the name is removed before being applied.
        Permissions.clear(onlineplayer);
        Permissions.add(plugin, onlineplayer);
        Permissions.removeName(onlineplayer);
        Permissions.applyName(plugin, onlineplayer);
        // An entry can be missing (the importer's unload drops it), then there is none to reload.
        if (Main.players.containsKey(playerUuid))
          Main.players.get(onlineplayer.getUniqueId()).load(onlineplayer.getUniqueId().toString());
        onlineplayer.sendMessage(ChatColor.GRAY + "[" + ChatColor.GREEN + "PowerPerms" + ChatColor.GRAY + "] "
            + ChatColor.GREEN + "Your permissions have been reloaded.");
      }
      
      sender.sendMessage(ChatColor.GREEN + "Rank set.");
      plugin.logger.info(sender.getName() + " has set " + args[0] + "'s rank to " + args[1]);
      
      return true;
      
    }
    
    // The database write runs off the main thread, and the inner runTask hops back to the main
    // thread because Bukkit player and permission calls belong there.
    new BukkitRunnable() {
      public void run() {
        
        // escape backslashes and quotes so the rank cannot break out of the SQL string literal
        Main.mysql.update("UPDATE powerperms_players SET rank = '" + args[1].replace("\\", "\\\\").replace("'", "''")
            + "' WHERE uuid = '" + uuid + "';");
        
        // Scheduled only after the update call returns, so the confirmation follows the write
        // attempt.
        new BukkitRunnable() {
          
          public void run() {
            
            if (Bukkit.getPlayer(playerUuid) != null) {
              Player onlineplayer = Bukkit.getPlayer(playerUuid);
              onlineplayer.sendMessage(ChatColor.GRAY + "[" + ChatColor.GREEN + "PowerPerms" + ChatColor.GRAY + "] "
                  + ChatColor.GREEN + sender.getName() + " has changed your rank to " + args[1] + ".");
              onlineplayer.sendMessage(ChatColor.GRAY + "[" + ChatColor.GREEN + "PowerPerms" + ChatColor.GRAY + "] "
                  + ChatColor.GREEN + "Reloading your permissions...");
              Permissions.clear(onlineplayer);
              Permissions.add(plugin, onlineplayer);
              Permissions.removeName(onlineplayer);
              Permissions.applyName(plugin, onlineplayer);
              // This reload runs asynchronously, so the "reloaded" message below is sent without
              // waiting for it to finish.
              new BukkitRunnable() {
                public void run() {
                  if (Main.players.containsKey(playerUuid))
                    Main.players.get(playerUuid).load(uuid);
                }
              }.runTaskAsynchronously(plugin);
              onlineplayer.sendMessage(ChatColor.GRAY + "[" + ChatColor.GREEN + "PowerPerms" + ChatColor.GRAY + "] "
                  + ChatColor.GREEN + "Your permissions have been reloaded.");
            }
            
            // Sent whether or not the target is online.
            sender.sendMessage(ChatColor.GREEN + "Rank set.");
            
            plugin.logger.info(sender.getName() + " has set " + args[0] + "'s rank to " + args[1]);            
            
          }
          
        }.runTask(plugin);
        
      }
    }.runTaskAsynchronously(plugin);
    
    // Returns at once in the database case; the sender gets "Rank set." only when the scheduled
    // main-thread task runs.
    return true;
    
  }
  
}
