package eu.ixtator.powerperms.events.player;

import eu.ixtator.powerperms.Main;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuit implements Listener {
	private Main plugin = Main.getPlugin(Main.class);

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		UUID uuid = event.getPlayer().getUniqueId();
    	// Close the entry before dropping it; a player who leaves before the async join load
    	// completes has no entry yet, and PlayerJoin closes that load when it arrives.
    	if (plugin.players.containsKey(uuid)) plugin.players.get(uuid).close();
	    plugin.players.remove(uuid);
	}
}
