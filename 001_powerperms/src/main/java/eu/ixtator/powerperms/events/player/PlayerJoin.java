package eu.ixtator.powerperms.events.player;

import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.OfflinePermissiblePlayer;
import eu.ixtator.powerperms.PermissiblePlayer;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerJoin implements Listener {
	private Main plugin = Main.getPlugin(Main.class);

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
	    Player player = event.getPlayer();
	    UUID uuid = player.getUniqueId();
	    String name = player.getName();
	    String defaultRank = plugin.getConfig().getString("default");
		if (plugin.mysql == null) {
		    // Without a database the config is read straight away on the main thread, so the
		    // player is registered before join handling returns.
		    plugin.players.put(uuid, (PermissiblePlayer) OfflinePermissiblePlayer.loadFromConfig(player));
			return;
		}
		
		// Load from the database off the main thread, then register the player back on it
	    new BukkitRunnable() {
	        public void run() {
	    	    // This runs off the main thread, so it touches only the values captured above, not
	    	    // the shared players map.
	    	    final PermissiblePlayer pp = (PermissiblePlayer) OfflinePermissiblePlayer.loadFromSQL(player, name, defaultRank);
		    	
		        // The map is written only from the main thread, where the other listeners read it.
		        // A player who quit meanwhile gets no entry; his load is closed instead.
		        new BukkitRunnable() {
		            public void run() {
		            	if (player.isOnline()) plugin.players.put(uuid, pp);
		            	else pp.close();
		            }
		        }.runTask(plugin);
			}
		}.runTaskAsynchronously(plugin);
	}
}
