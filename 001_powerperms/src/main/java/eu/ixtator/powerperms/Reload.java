package eu.ixtator.powerperms;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Every online player gets one attachment per add call, keyed by UUID in Main.hashmap; clear must
 * run before add again, or the earlier attachment stays on the player untracked.
 */
public class Reload {
	public static void add(Main plugin) {
		for (Player target : Bukkit.getOnlinePlayers()) {
			PermissionAttachment attachment = target.addAttachment(plugin);
			// A player with no rank entry yields null here, which reads "ranks.null.permissions"
			// and grants nothing.
			String rank = plugin.getConfig().getString("players."+target.getUniqueId().toString()+".rank");
			List<String> permissions = plugin.getConfig().getStringList("ranks."+rank+".permissions");
			
			for (String permission : permissions) {
				attachment.setPermission(permission, true);
			}
			Main.hashmap.put(target.getUniqueId(), attachment);
		}
	}
	
	public static void clear(Main plugin) {
		for (Player target : Bukkit.getOnlinePlayers()) {
			// Removes only the tracked attachment; players who joined after add have none mapped
			// here.
			target.removeAttachment(Main.hashmap.get(target.getUniqueId()));
		}
		Main.hashmap.clear();
	}
}
