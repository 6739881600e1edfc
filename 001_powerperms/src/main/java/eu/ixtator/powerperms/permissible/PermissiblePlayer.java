/*
 * Applies a loaded player's permissions and display name to an online Bukkit player. refresh
 * removes every attachment, creates a new main one and fills it from the active rank's inherited
 * global and then world permissions, then the rank's own and the player's own; timed permissions
 * get their own expiring attachments. The active rank is the next temporary rank if there is one,
 * else the main rank. The prefix and suffix come from the rank, the player and, when undercover,
 * the undercover rank, with later sources overriding earlier ones. One Task reschedules refresh
 * for each expiry found, and a flag stops refresh from re-entering itself.
 */
package eu.ixtator.powerperms.permissible;

import eu.ixtator.core.task.Date;
import eu.ixtator.core.task.Task;
import eu.ixtator.powerperms.Permission;
import eu.ixtator.powerperms.commands.Transfer;
import eu.ixtator.powerperms.option.Option;
import eu.ixtator.powerperms.option.OptionSet;
import eu.ixtator.powerperms.option.OptionType;
import eu.ixtator.powerperms.option.Ranks;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

/**
 * @see OfflinePermissiblePlayer
 */
public class PermissiblePlayer extends OfflinePermissiblePlayer {
	public final Player player;
	
	/**
	 * Its run calls refresh. close cancels it, so each refresh schedules only the expiries it
	 * finds in the current state.
	 */
	private final Task refreshTask = new Task() {@Override public void run(String name) {
		PermissiblePlayer.this.refresh();
	}};
	/**
	 * True while refresh runs, so a nested call, for example from setNick, returns at once.
	 */
	private boolean refreshing = false;
	
	public PermissiblePlayer(boolean langInit) {
		super(langInit);
		this.player = null;
	}
	
	public PermissiblePlayer(Player player, Ranks ranks, List<Permission> permissions, Map<OptionType<?>, OptionSet<?>> options) {
		this(player, ranks, permissions, options, true);
	}
	
	/**
	 * Package-private so that load can skip the first refresh until the ranks and option sets have
	 * been initialized.
	 */
	PermissiblePlayer(Player player, Ranks ranks, List<Permission> permissions, Map<OptionType<?>, OptionSet<?>> options, boolean refresh) {
		super(player, ranks, permissions, options);
		this.player = player;
		
		if (refresh)
			refresh();
	}
	
	/**
	 * Replaces the ranks, options and permissions in memory only, initializes them against this
	 * player and reapplies them; transferTarget must not be null.
	 */
	public void transfer(Ranks ranks, Map<OptionType<?>, OptionSet<?>> options, List<Permission> permissions, Transfer.TransferTarget transferTarget) {
		if (transferTarget == null)
			throw new IllegalArgumentException();
		
		this.ranks = ranks;
		this.options = options;
		this.permissions = permissions;
		ranks.initializePermissible(this);
		options.values().forEach(s -> s.initializeOptions(this));
		
		refresh();
	}
	
	/**
	 * An IllegalArgumentException from removeAttachment is only logged, so one failed removal does
	 * not stop the rest.
	 */
	public void close() {
		refreshTask.cancel();
		
		try {
			if (this.attachment != null)
				player.removeAttachment(attachment);
		} catch (IllegalArgumentException e) {
			plugin.logger.debug("Couldn't remove main PermissionAttachment");
		}
		
		for (PermissionAttachment attachment : timedAttachments) {
			try {
				if (attachment != null)
					player.removeAttachment(attachment);
			} catch (IllegalArgumentException e) {
				plugin.logger.debug("Couldn't remove temp PermissionAttachment");
			}
		}
		
		timedAttachments.clear();
	}
	
	@Override
	public void refresh() {
		if (refreshing)
			return;
		refreshing = true;
		
		plugin.logger.debug("Refreshing " + player.getName());
		// close also cancels refreshTask, so any refresh scheduled below depends only on the
		// present state.
		close();
		attachment = player.addAttachment(plugin);
		String world = player.getWorld().getName();
		
		// A temporary rank overrides the main one, and refresh is scheduled at its expiry so the
		// main rank takes over again then.
		Entry<Date, Rank> tempRank = ranks.getNextTemp();
		Rank rank;
		
		if (tempRank != null) {
			rank = tempRank.getValue();
			refreshTask.add(plugin, "refresh", false, tempRank.getKey());
		} else
			rank = ranks.getMain();
		
		// Inherited permissions are set first, global before world, so the rank's and the player's
		// own entries set later on the main attachment override the same node.
		rank.getInheritances(null).forEach(r -> r.getPermissions(null).forEach(this::setPermission));
		rank.getInheritances(world).forEach(r -> r.getPermissions(world).forEach(this::setPermission));
		// This world test ignores case, unlike getPermissions(String).
		final Consumer<Permission> permissions = p -> {
			if (p.getWorld() == null || p.getWorld().equalsIgnoreCase(world))
				setPermission(p);
		};
		
		rank.getPermissions().forEach(permissions);
		this.getPermissions().forEach(permissions);
		
		// Sources are read in the order rank, player, undercover rank, each global before world,
		// and the last non-null entry wins.
		Entry<Date, String> prefix = OptionParser.parseOption(world, options(rank, OptionType.PREFIX));
		Entry<Date, String> suffix = OptionParser.parseOption(world, options(rank, OptionType.SUFFIX));
		
		// A non-null date marks a temporary value, so refresh runs again when it expires.
		if (prefix != null && prefix.getKey() != null)
			refreshTask.add(plugin, "refresh", false, prefix.getKey());
		
		if (suffix != null && suffix.getKey() != null)
			refreshTask.add(plugin, "refresh", false, suffix.getKey());
		
		// Codes written with & are turned into colour codes. A missing prefix or suffix is shown
		// as nothing.
		player.setDisplayName(ChatColor.translateAlternateColorCodes('&', (prefix == null ? "" : prefix.getValue()) + nick + (suffix == null ? "" : suffix.getValue())));
		refreshing = false;
	}
	
	@SuppressWarnings("unchecked")
	private final <T> OptionSet<T>[] options(Rank rank, OptionType<T> type) {
		return new OptionSet[] {
			rank.getOptions(type),
			this.getOptions(type),
			isUndercover() ? ranks.getUndercover().getOptions(type) : null
		};
	}
	
	private static final class OptionParser<T> {
		@SafeVarargs
		private final static <T> Entry<Date, T> parseOption(String world, OptionSet<T>... options) {
			OptionParser<T> parser = new OptionParser<T>();
			
			for (OptionSet<T> option : options) {
				if (option != null) {
					parser.parseSet(option, world);
				}
			}
			
			return parser.entry;
		}
		
		private Entry<Date, T> entry = null;
		
		private final void parseSet(OptionSet<T> options, String world) {
			parseWorld(options, null);
			parseWorld(options, world);
		}
		
		/**
		 * A temporary value is preferred over the main one, and if neither exists the entry from
		 * earlier sources is kept. For example, a rank global prefix "[A]" followed by a player
		 * world prefix "[B]" yields "[B]".
		 */
		private final void parseWorld(OptionSet<T> options, String world) {
			Option<T> option = options.getOption(world);
			
			if (option != null) {
				Entry<Date, T> entry = option.getNextTemp();
				
				if (entry == null && option.getMain() != null)
					entry = Option.entry(null, option.getMain());
				
				if (entry != null)
					this.entry = entry;
			}
		}
	}
	
	private final void setPermission(Permission permission) {
		// The expiry is a raw date string compared as a long with Date.raw(), and entries already
		// expired are dropped.
		if (permission.getExpiry() != null) {
			// Timed permission
			long now = new Date().raw();
			long expiry = Long.parseLong(permission.getExpiry());
			
			if (expiry <= now)
				return; // Expired permission
			
			// The time left at 20 ticks per second, kept within an int.
			long ticks = (new Date(permission.getExpiry()).getMillis() - System.currentTimeMillis()) / 50;
			
			// For example, 10000 ms left gives 10000 / 50 = 200 ticks.
			timedAttachments.add(player.addAttachment(plugin, permission.getPermission(), permission.getState(), (int) Math.min(ticks, Integer.MAX_VALUE)));
		} else
			attachment.setPermission(permission.getPermission(), permission.getState());
	}
	
	/**
	 * Calls refresh on each player the player manager returns, which is how rank changes reach
	 * them.
	 */
	public static final void refreshAll() {
		plugin.getPlayerManager().getPlayers().forEach(PermissiblePlayer::refresh);
	}
}
