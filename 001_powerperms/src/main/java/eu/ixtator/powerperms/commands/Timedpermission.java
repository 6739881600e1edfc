/*
 * Grants a rank or player a permission that runs out after a given time, and offers tab completion
 * for the first two arguments. onCommand rounds the current time to the minute, adds up the
 * duration arguments, and builds one Permission holding the node, its state, an optional world and
 * the expiry. The Permission is added to the in-memory rank or loaded player, then stored. Rank
 * entries go into the plugin config, and so do player entries when there is no database; otherwise
 * an asynchronous task inserts the row and reports back on the main thread.
 */
package eu.ixtator.powerperms.commands;

import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.PermissiblePlayer;
import eu.ixtator.powerperms.Permission;
import eu.ixtator.powerperms.Rank;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class Timedpermission implements CommandExecutor, TabCompleter {

	private Main plugin = Main.getPlugin(Main.class);

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {

		// Candidates match when they start with what was typed, ignoring case; from the third
		// argument on the list stays empty.
		List<String> c = new ArrayList<>();

		if(args.length == 1) {
			if("player".startsWith(args[0].toLowerCase())) c.add("player");
			if("rank".startsWith(args[0].toLowerCase())) c.add("rank");
		}

		if(args.length == 2) {
			// Player names come only from online players, rank names from the plugin's rank map.
			if(args[0].equalsIgnoreCase("player"))
				for(Player player : Bukkit.getOnlinePlayers())
					if(player.getName().toLowerCase().startsWith(args[1].toLowerCase()))
						c.add(player.getName());

			if(args[0].equalsIgnoreCase("rank"))
				for(Rank rank : plugin.ranks.values())
					if(rank.name.toLowerCase().startsWith(args[1].toLowerCase()))
						c.add(rank.name);
		}

		return c;

	}

	@Override
	public boolean onCommand(final CommandSender sender, Command command, final String label, String[] args) {

		// Four arguments are the minimum, but whether one of them is a duration is only checked
		// after the scan below.
		if(args.length < 4) { sender.sendMessage(ChatColor.RED + "Usage: /" + label + " <player|rank> <name> <permission> [world] <time>"); return true; }

		final DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
		Calendar c = Calendar.getInstance();

		try {
			// Formatting and re-parsing with a minute pattern drops seconds and milliseconds, so
			// the expiry lands on a whole minute; if parsing fails the calendar keeps the
			// unrounded time.
			c.setTime(df.parse(df.format(new Date())));
		} catch (ParseException e) {
			plugin.logger.error("Couldn't parse time", e);
		}

		String world = null;

		// Maps a duration suffix to the calendar field it adds to; there is no entry for months or
		// seconds.
		Map<Character, Integer> types = new HashMap<>();
		types.put('y', Calendar.YEAR);
		types.put('d', Calendar.DAY_OF_MONTH);
		types.put('h', Calendar.HOUR_OF_DAY);
		types.put('m', Calendar.MINUTE);

		boolean timed = false;
		// Every argument from the fourth on is scanned, so durations add up: "1d" and "12h" give
		// 36 hours from now. Other arguments name a world only if it exists, the last one found
		// winning; the rest are ignored.
		for(int i = 3; i < args.length; i++) {
			if(args[i].matches("[0-9]+[d|h|m|y]")) { c.add(types.get(args[i].charAt(args[i].length() - 1)), Integer.parseInt(args[i].substring(0, args[i].length() - 1))); timed = true; }
			else if(Bukkit.getWorld(args[i]) != null) { world = Bukkit.getWorld(args[i]).getName(); }
		}

		// With no duration at all the command is refused, for example when a world name stands
		// where the time should be.
		if(!timed) { sender.sendMessage(ChatColor.RED + "Usage: /" + label + " <player|rank> <name> <permission> [world] <time>"); return true; }

		// The expiry uses the same twelve-digit minute format as the rounding above.
		final String expiry = df.format(c.getTime());
		
		// A leading minus negates: "-fly" is stored as node "fly" with state false.
		String perm = args[2].startsWith("-") ? args[2].substring(1) : args[2];
		boolean state = !args[2].startsWith("-");
		
		final Permission permission = new Permission(perm, state, world, expiry);

		if(args[0].equalsIgnoreCase("rank")) {

			// The rank key must match exactly as typed, whereas tab completion ignores case.
			if(!plugin.ranks.containsKey(args[1])) { sender.sendMessage(ChatColor.RED + "Rank not found."); return true; }

			Rank rank = plugin.ranks.get(args[1]);

			rank.getPermissions().add(permission);

			// Global and per-world entries use separate paths; reading, appending and writing back
			// keeps earlier entries.
			String path = world == null ? "ranks." + rank.name + ".global.permissions" : "ranks." + rank.name + ".worlds." + world + ".permissions";

			List<String> rankPermissions = plugin.getConfig().getStringList(path);

			rankPermissions.add(permission.toString());

			plugin.getConfig().set(path, rankPermissions);
			plugin.saveConfig();

			// Every loaded player is refreshed, since any of them may hold this rank.
			for(PermissiblePlayer player : plugin.players.values()) { player.refresh(); }

			sender.sendMessage(ChatColor.GREEN + "Permission added.");
			return true;

		} else {

			if(Bukkit.getOfflinePlayer(args[1]) == null) { sender.sendMessage(ChatColor.RED + "Player not found."); return true; }

			OfflinePlayer p = Bukkit.getOfflinePlayer(args[1]);

			final UUID uuid = p.getUniqueId();

			// Only a loaded entry under the UUID looked up above is changed; the stored list below
			// reaches everyone else on their next load.
			if(plugin.players.containsKey(uuid)) {
				plugin.players.get(uuid).getPermissions().add(permission);
				plugin.players.get(uuid).refresh();
			}

			// Without a database the config is the player store, using the same path layout as
			// ranks under "players.<uuid>".
			if(plugin.mysql == null) {

				String path = world == null ? "players." + uuid.toString() + ".global.permissions" : "players." + uuid.toString() + ".worlds." + world + ".permissions";

				List<String> permissions = plugin.getConfig().getStringList(path);

				if(permissions == null) permissions = new ArrayList<>();

				permissions.add(permission.toString());

				plugin.getConfig().set(path, permissions);
				plugin.saveConfig();

				sender.sendMessage(ChatColor.GREEN + "Permission added.");

				return true;

			}

			// An effectively final copy lets the anonymous task read the world.
			final String worldName = world;

			new BukkitRunnable() {

				@Override
				public void run() {

					// A global entry gets the placeholder "world" so the query has one shape; the
					// replace below then strips that column and its value.
					String queryWorld = worldName == null ? "world" : worldName;

					// Backslashes and single quotes are doubled so the text can sit inside the
					// quoted SQL literal.
					String escapedPermission = permission.toString().replace("\\", "\\\\").replace("'", "''");

					String query = "INSERT INTO " + "powerperms_permissions" + " ( uuid, permission, world ) VALUES ( '" + p.getUniqueId() + "', '" + escapedPermission + "', '" + queryWorld + "' );";

					// Global permissions are stored without a world column
					if(worldName == null) query = query.replace(", world", "").replace(", 'world'", "");

					plugin.mysql.update(query);

					// The confirmation is scheduled back onto the main server thread with runTask.
					new BukkitRunnable() { @Override public void run() { sender.sendMessage(ChatColor.GREEN + "Permission added."); } }.runTask(plugin);

				}

			}.runTaskAsynchronously(plugin);

		}

		return true;

	}

}
