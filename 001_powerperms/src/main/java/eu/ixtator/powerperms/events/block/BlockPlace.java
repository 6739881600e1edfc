/*
 * Cancels block placing when the player's build setting denies it. The four build values are tried
 * from most to least specific: player per world, player global, rank per world, rank global. The
 * first non-null one decides and ends the check; with all four null the event is left alone.
 */
package eu.ixtator.powerperms.events.block;

import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.PermissiblePlayer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public class BlockPlace implements Listener {
	
	private Main plugin = Main.getPlugin(Main.class);
	
	@EventHandler(priority = EventPriority.LOW)
	public void onBlockPlace(BlockPlaceEvent event) {
				
		PermissiblePlayer player = plugin.players.get(event.getPlayer().getUniqueId());
		// A player whose join load has not finished has no entry; his build is left as it is.
		if(player == null) return;
		
		String world = event.getPlayer().getWorld().getName();
		
		Boolean pwBuild = player.getBuild(world);
		Boolean pgBuild = player.getBuild(null);
		Boolean rwBuild = player.getRank().getBuild(world);
		Boolean rgBuild = player.getRank().getBuild(null);
		
        // An allowing value returns just like a denying one, so it overrides any rank-level
        // denial.
        if(pwBuild != null) {
        	if(!pwBuild) event.setCancelled(true);
        	return;
        } else if(pgBuild != null) {
        	if(!pgBuild) event.setCancelled(true);
        	return;
        } else if(rwBuild != null) {
        	if(!rwBuild) event.setCancelled(true);
        	return;
        } else if(rgBuild != null) {
        	if(!rgBuild) event.setCancelled(true);
        	return;
        }
		
	}

}
