package eu.ixtator.powerperms.events.player;

import eu.ixtator.powerperms.Main;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public class PlayerChangedWorld implements Listener {
	private Main plugin = Main.getPlugin(Main.class);

	@EventHandler(priority=EventPriority.LOW)
	public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
	    UUID uuid = event.getPlayer().getUniqueId();
		// The map entry is only added once the join load finishes, so a world change before that
		// has no entry to refresh.
		if (plugin.players.containsKey(uuid)) plugin.players.get(uuid).refresh();
	}
}
