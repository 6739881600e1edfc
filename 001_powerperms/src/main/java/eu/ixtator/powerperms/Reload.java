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
			// A player with no rank entry yields null here, which reads "ranks.null.…" and grants
			// nothing. The lists are where Rank writes them, global then the player's world, and
			// a leading "-" denies the node.
			String rank = plugin.getConfig().getString("players."+target.getUniqueId().toString()+".rank");
			List<String> permissions = plugin.getConfig().getStringList("ranks."+rank+".global.permissions");
			permissions.addAll(plugin.getConfig().getStringList("ranks."+rank+".worlds."+target.getWorld().getName()+".permissions"));
			
			for (String permission : permissions) {
				attachment.setPermission(permission.startsWith("-") ? permission.substring(1) : permission, !permission.startsWith("-"));
			}
			Main.hashmap.put(target.getUniqueId(), attachment);
		}
	}
	
	public static void clear(Main plugin) {
		for (Player target : Bukkit.getOnlinePlayers()) {
			// Removes only the tracked attachment; players who joined after add have none mapped
			// here and are skipped.
			if (Main.hashmap.containsKey(target.getUniqueId()))
				target.removeAttachment(Main.hashmap.get(target.getUniqueId()));
		}
		Main.hashmap.clear();
	}
}
