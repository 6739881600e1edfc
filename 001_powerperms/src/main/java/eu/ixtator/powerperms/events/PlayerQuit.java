/*
 * On quit, takes the player's entry out of the plugin's player manager and closes it if one was
 * registered; MONITOR priority makes this handler run after the others.
 */
package eu.ixtator.powerperms.events;

import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.permissible.PermissiblePlayer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuit implements Listener {
  private Main plugin = Main.getPlugin(Main.class);
  
  @EventHandler(priority = EventPriority.MONITOR)
  public void onPlayerQuit(PlayerQuitEvent event) {
    Player player = event.getPlayer();
    PermissiblePlayer permissible = plugin.getPlayerManager().unregisterPlayer(player);
    // unregisterPlayer may return null when no entry exists.
    if (permissible != null) permissible.close();
  }
}
