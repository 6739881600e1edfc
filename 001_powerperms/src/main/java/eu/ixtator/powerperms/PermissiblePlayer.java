/*
 * Applies a loaded player's data to an online Bukkit player. refresh clears old attachments
 * through close, adds a fresh main attachment, then writes permissions from the effective rank's
 * parents, the rank itself and the player, global before world, so later writes win for the same
 * node; timed permissions each get a self-expiring attachment. It then picks a prefix and suffix
 * by precedence, sets the display name, and schedules another refresh when a temporary rank or the
 * chosen temporary prefix or suffix runs out. refreshAll repeats this for each player the player
 * manager returns.
 */
package eu.ixtator.powerperms;

import eu.ixtator.core.task.Task;
import eu.ixtator.core.utils.Dates;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

public class PermissiblePlayer extends OfflinePermissiblePlayer {
	
	public final Player player;

	PermissiblePlayer (boolean langInit) {
		super(langInit);
		player = null;
	}

	public PermissiblePlayer(Player player,
		Rank rank, Rank tempRank, Date rankExpiry,
		List<Permission> permissions, Map<String, String> prefixes,
		Map<String, String> tempPrefixes, Map<String, String> suffixes,
		Map<String, String> tempSuffixes, Map<String, Boolean> build,
		Map<String, String> tempBuild) {

		super(player, rank, tempRank, rankExpiry, permissions, prefixes,
			tempPrefixes, suffixes, tempSuffixes, build, tempBuild);

		// player must be assigned before refresh, which reads it; the base constructor never
		// refreshes.
		this.player = player;
		refresh();
	}

	/**
	 * Removes the main and all timed attachments and empties the list, so the next refresh starts
	 * from nothing.
	 */
	public void close () {
		try {
			if (attachment != null) {
				player.removeAttachment(attachment);
			}
		} catch (IllegalArgumentException e) {
			plugin.logger.debug("Couldn't remove main PermissionAttachment");
		}

		for (PermissionAttachment attachment : timedAttachments) {
			try {
				if (attachment != null) {
					player.removeAttachment(attachment);
				}
			} catch (IllegalArgumentException e) {
				plugin.logger.debug("Couldn't remove temp PermissionAttachment");
			}
		}

		timedAttachments.clear();
	}

	@Override
	public void refresh () {
		plugin.logger.debug("Refreshing " + player.getName());

		close();

		attachment = player.addAttachment(Main.getPlugin(Main.class));
		// One task serves every expiry below; when it runs, the whole refresh runs again.
		Task refresh = new Task() { public void run (String name) { PermissiblePlayer.this.refresh(); } };

		Rank currentRank;
		// The temporary rank counts only while its expiry lies ahead; a refresh is queued for that
		// moment so the player then falls back to rank.
		if (tempRank != null && rankExpiry.after(new Date())) {
			currentRank = tempRank;
			refresh.add(plugin, "refresh", false, rankExpiry);
		} else {
			currentRank = rank;
		}

		// Order sets precedence, because a later setPermission on the same node replaces the
		// earlier state: inherited global, inherited world, rank global, rank world, player
		// global, player world.
		for (Rank parent : currentRank.getInheritances(null)) {
			for (Permission permission : parent.getPermissions(null)) {
				setPermission(permission);
			}
		}

		String world = player.getWorld().getName();

		for (Rank parent : currentRank.getInheritances(world)) {
			for (Permission permission : parent.getPermissions(world)) {
				setPermission(permission);
			}
		}

		for (Permission permission : currentRank.getPermissions(null)) {
			setPermission(permission);
		}

		for (Permission permission : currentRank.getPermissions(world)) {
			setPermission(permission);
		}

		for (Permission permission : permissions) {
			if (permission.getWorld() == null) {
				setPermission(permission);
			}
		}

		for (Permission permission : permissions) {
			if (permission.getWorld() != null) {
				if (permission.getWorld().equalsIgnoreCase(world)) {
					setPermission(permission);
				}
			}
		}

		// Each source below overwrites prefix when it has a value, so the last one wins: rank,
		// then player, then undercover, with world over global and temporary over permanent within
		// each. Temporary values count only when Main.split returns parts. Example: rank global
		// "&7" and player world "&a" give "&a".
		String prefix = "";

		if (currentRank.getPrefix(null) != null) {
			prefix = currentRank.getPrefix(null);
		}

		if (currentRank.getPrefix(world) != null) {
			prefix = currentRank.getPrefix(world);
		}

		if (Main.split(currentRank.getTempPrefix(null)) != null) {
			prefix = currentRank.getTempPrefix(null);
		}

		if (Main.split(currentRank.getTempPrefix(world)) != null) {
			prefix = currentRank.getTempPrefix(world);
		}

		if (prefixes.get(null) != null) {
			prefix = prefixes.get(null);
		}

		if (prefixes.get(world) != null) {
			prefix = prefixes.get(world);
		}

		if (Main.split(tempPrefixes.get(null)) != null) {
			prefix = tempPrefixes.get(null);
		}

		if (Main.split(tempPrefixes.get(world)) != null) {
			prefix = tempPrefixes.get(world);
		}

		if (undercover != null) {
			if (undercover.getPrefix(null) != null) {
				prefix = undercover.getPrefix(null);
			}

			if (undercover.getPrefix(world) != null) {
				prefix = undercover.getPrefix(world);
			}

			if (Main.split(undercover.getTempPrefix(null)) != null) {
				prefix = undercover.getTempPrefix(null);
			}

			if (Main.split(undercover.getTempPrefix(world)) != null) {
				prefix = undercover.getTempPrefix(world);
			}
		}

		String suffix = "";

		if (currentRank.getSuffix(null) != null) {
			suffix = currentRank.getSuffix(null);
		}

		if (currentRank.getSuffix(world) != null) {
			suffix = currentRank.getSuffix(world);
		}

		if (Main.split(currentRank.getTempSuffix(null)) != null) {
			suffix = currentRank.getTempSuffix(null);
		}

		if (Main.split(currentRank.getTempSuffix(world)) != null) {
			suffix = currentRank.getTempSuffix(world);
		}

		if (suffixes.get(null) != null) {
			suffix = suffixes.get(null);
		}

		if (suffixes.get(world) != null) {
			suffix = suffixes.get(world);
		}

		if (Main.split(tempSuffixes.get(null)) != null) {
			suffix = tempSuffixes.get(null);
		}

		if (Main.split(tempSuffixes.get(world)) != null) {
			suffix = tempSuffixes.get(world);
		}

		if (undercover != null) {
			if (undercover.getSuffix(null) != null) {
				suffix = undercover.getSuffix(null);
			}

			if (undercover.getSuffix(world) != null) {
				suffix = undercover.getSuffix(world);
			}

			if (Main.split(undercover.getTempSuffix(null)) != null) {
				suffix = undercover.getTempSuffix(null);
			}

			if (Main.split(undercover.getTempSuffix(world)) != null) {
				suffix = undercover.getTempSuffix(world);
			}
		}

		// A chosen temporary value still carries its expiry: the first part becomes the date, the
		// second the text, and a refresh is queued for that date.
		if (Main.split(prefix) != null) {
			Date date = Dates.fromRaw(Main.split(prefix)[0]);
			prefix = Main.split(prefix)[1];
			refresh.add(plugin, "refresh", false, date);
		}

		if (Main.split(suffix) != null) {
			Date date = Dates.fromRaw(Main.split(suffix)[0]);
			suffix = Main.split(suffix)[1];
			refresh.add(plugin, "refresh", false, date);
		}

		// '&' colour codes are turned into Minecraft colour codes around the nick.
		player.setDisplayName(ChatColor.translateAlternateColorCodes('&', prefix+nick+suffix));
	}

	/**
	 * Permissions whose expiry has passed are skipped, live timed ones get their own attachment
	 * lasting the remaining ticks, and the rest go on the main attachment.
	 */
	private final void setPermission (Permission permission) {
		if (permission.getExpiry() != null) {
			// Expiries are compared as yyyyMMddHHmm numbers, which orders them by time. Their
			// difference is no count of minutes once it crosses an hour, day, month or year, so
			// the ticks come from the real millis left (50 per tick), cut to what an int holds.
			long now = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmm").format(new Date()));

			long expiry = Long.parseLong(permission.getExpiry());
			if (expiry <= now) {
				return;
			}

			long millis = new SimpleDateFormat("yyyyMMddHHmm").parse(permission.getExpiry(),
				new ParsePosition(0)).getTime() - System.currentTimeMillis();
			int ticks = (int) Math.min(millis / 50, Integer.MAX_VALUE);
			timedAttachments.add(player.addAttachment(plugin,
				permission.getPermission(), permission.getState(), ticks));
		} else {
			attachment.setPermission(permission.getPermission(),
				permission.getState());
		}
	}
	
	public static final void refreshAll () {
		for (PermissiblePlayer player : plugin.getPlayerManager().getPlayers()) {
			player.refresh();
		}
	}

}
