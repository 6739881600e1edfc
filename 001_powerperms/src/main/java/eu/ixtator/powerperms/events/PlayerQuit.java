package eu.ixtator.powerperms.events;

import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.Permissions;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuit implements Listener {
  /**
   * MONITOR runs after other listeners, so they still see the cached data and permissions before
   * they are dropped.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onPlayerQuit(PlayerQuitEvent event) {
    Player player = event.getPlayer();
    Main.players.remove(player.getUniqueId());
    Permissions.clear(player);
    Permissions.removeName(player);
  }
}
