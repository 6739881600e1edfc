package eu.ixtator.powerperms.events;

import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.permissible.PermissiblePlayer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

/**
 * World names pick which options apply, so the player is refreshed after every world change.
 */
public class PlayerChangedWorld implements Listener {
    private Main plugin;
    
    {
        plugin = Main.getPlugin(Main.class);
    }
    
    /** A player whose join load has not finished is not registered yet and has nothing to refresh. */
    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        PermissiblePlayer permissible = plugin.getPlayerManager().getPlayer(event.getPlayer());
        if (permissible != null) permissible.refresh();
    }
}
