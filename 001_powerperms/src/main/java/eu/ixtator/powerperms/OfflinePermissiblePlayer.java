/*
 * Holds one player's permission data and loads it from the data manager. load runs a chain of
 * callbacks: each DataManager reply fills a shared local map or Storage cell and then requests the
 * next field. The last reply builds a PermissiblePlayer for an online player, or an
 * OfflinePermissiblePlayer otherwise. Setters change the in-memory field first, call refresh, then
 * hand the change to DataManager with the caller's callback. Getters for prefixes, suffixes and
 * build merge the rank's map under the player's own. Temporary values are kept as strings made of
 * a raw expiry, a colon and the value.
 */
package eu.ixtator.powerperms;

import eu.ixtator.core.player.LanguagePlayer;
import eu.ixtator.core.utils.Dates;
import eu.ixtator.core.utils.Storage;
import eu.ixtator.powerperms.data.DataCallback;
import eu.ixtator.powerperms.data.DataManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

public class OfflinePermissiblePlayer extends LanguagePlayer implements PowerPermsPermissible {

	/**
	 * Plugin instance looked up once when the class loads; every instance uses it for the data
	 * manager, the rank table and logging.
	 */
	protected static Main plugin = Main.getPlugin(Main.class);
	
	public final OfflinePlayer offlinePlayer;
	protected String nick;
	protected PermissionAttachment attachment;
	
	/**
	 * Attachments that expire on their own, one per timed permission; PermissiblePlayer.refresh
	 * fills this list and close empties it.
	 */
	protected List<PermissionAttachment> timedAttachments = new ArrayList<>();

	/**
	 * rank is the lasting rank, and tempRank replaces it while rankExpiry lies ahead. undercover,
	 * when set, only supplies the prefix and suffix that PermissiblePlayer.refresh shows instead
	 * of the real ones.
	 */
	protected Rank        rank, tempRank, undercover;
	protected Date        rankExpiry;
	protected List<Permission>     permissions;
	/**
	 * Maps are keyed by world name, with the null key standing for all worlds; the temp maps hold
	 * values encoded as raw expiry, ':' and the value.
	 */
	protected Map<String, String>  prefixes, tempPrefixes, suffixes, tempSuffixes, tempBuild;
	protected Map<String, Boolean> build;

	/**
	 * Builds an instance with no player and no data: offlinePlayer and every data field stay null,
	 * so only members that touch none of them work on it. langInit chooses between the default
	 * language and none.
	 */
	protected OfflinePermissiblePlayer (boolean langInit) {
		super(null, langInit ? plugin.getPlayerManager().getDefaultLanguage() : null);
		offlinePlayer = null;
	}

	public OfflinePermissiblePlayer(OfflinePlayer player,
		Rank rank, Rank tempRank, Date rankExpiry,
		List<Permission> permissions, Map<String, String> prefixes,
		Map<String, String> tempPrefixes, Map<String, String> suffixes,
		Map<String, String> tempSuffixes, Map<String, Boolean> build,
		Map<String, String> tempBuild) {

		// LanguagePlayer gets the live Player only when the account is online; nick starts as the
		// account name.
		super(player instanceof Player ? (Player) player : null, plugin.getPlayerManager().getDefaultLanguage());
		offlinePlayer = player;

		this.nick = player.getName();

		this.rank = rank;
		this.tempRank = tempRank;
		this.rankExpiry = rankExpiry;

		this.permissions = permissions;

		this.prefixes = prefixes;
		this.tempPrefixes = tempPrefixes;

		this.suffixes = suffixes;
		this.tempSuffixes = tempSuffixes;

		this.build = build;
		this.tempBuild = tempBuild;
	}

	public boolean isUndercover () {
		return getUndercover() != null;
	}

	public String getNick () {
		return nick;
	}

	public void setNick (String nick) {
		// A null nick restores the account name.
		if (nick == null) {
			this.nick = offlinePlayer.getName();
		} else {
			this.nick = nick;
		}
		refresh();
	}

	public Rank getRank () {
		return rank;

	}

	public Rank getTempRank () {
		return tempRank;
	}

	public Date getRankExpiry () {
		return rankExpiry;
	}

	/**
	 * Memory and refresh are updated before storage is called, so an online player sees the rank
	 * at once; the expiry is sent as its raw form turned into a string.
	 */
	public void setTempRank (Rank rank, Date expiry,
		DataCallback<?> callback) {

		this.tempRank = rank;
		this.rankExpiry = expiry;
		refresh();

		UUID uuid = offlinePlayer.getUniqueId();
		plugin.getDataManager().setTempRank(uuid, rank,
			Dates.raw(expiry) + "", callback);
	}

	public void setRank (Rank rank, DataCallback<?> callback) {
		this.rank = rank;
		refresh();

		UUID uuid = offlinePlayer.getUniqueId();
		plugin.getDataManager().setRank(uuid, rank, callback);
	}

	public Rank getUndercover () {
		return undercover;
	}

	public void setUndercover (Rank undercover) {
		this.undercover = undercover;
		refresh();
	}

	public List<Permission> getPermissions () {
		return permissions;
	}

	/**
	 * Filters the stored list by world: a null world selects only permissions without a world, and
	 * a named world selects exact, case-sensitive matches, so global permissions are left out.
	 * Returns a new list.
	 */
	public List<Permission> getPermissions (String world) {
		List<Permission> permissions = new ArrayList<Permission>();

		for (Permission p : this.permissions) {
			if (world == null && p.getWorld() == null) {
				permissions.add(p);
				continue;
			} else if (world != null && world.equals(p.getWorld())) {
				permissions.add(p);
			}
		}

		return permissions;
	}

	public void addPermission (Permission permission, DataCallback<?> callback) {
		// A permission equal to one already held, as judged by Permission.equals, is not added
		// again; the callback gets null and nothing is written. The callback must not be null.
		if (permissions.contains(permission)) {
			callback.call(null);
			return;
		}

		permissions.add(permission);
		refresh();

		UUID uuid = offlinePlayer.getUniqueId();
		plugin.getDataManager().addPermission(uuid,
			permission.getWorld(), permission.toString(), callback);
	}

	public void removePermission (String permission, String world, DataCallback<Boolean> callback) {
		// A leading '-' means the negated form: "-fly" searches for node "fly" with state false,
		// while "fly" searches for state true.
		boolean state = !permission.startsWith("-");
		permission = state ? permission : permission.substring(1);

		Permission perm = null;
		// The node name is matched ignoring case, the world exactly; only the first hit is
		// removed.
		for (Permission p : getPermissions(world)) {
			if (p.getPermission().equalsIgnoreCase(permission) && p.getState() == state) {
				perm = p;
				break;
			}
		}

		// No match: the callback receives false and neither the list nor storage changes.
		if (perm == null) {
			callback.call(false);
			return;
		}

		permissions.remove(perm);
		refresh();

		UUID uuid = offlinePlayer.getUniqueId();
		plugin.getDataManager().removePermission(uuid,
			world, perm.toString(), callback);
	}

	/**
	 * Rank prefixes go in first and the player's own overwrite them per world key: rank {null:
	 * "&7"} with player {null: "&c"} gives {null: "&c"}. The result is a new map, so changing it
	 * stores nothing.
	 */
	public Map<String, String> getPrefixes () {
		Map<String, String> prefixes = new HashMap<>();
		prefixes.putAll(rank.getPrefixes());
		prefixes.putAll(this.prefixes);
		return prefixes;
	}

	public String getPrefix (String world) {
		return getPrefixes().get(world);
	}

	public void setPrefix (String world, String prefix,
		DataCallback<?> callback) {

		prefixes.put(world, prefix);
		refresh();

		UUID uuid = offlinePlayer.getUniqueId();
		plugin.getDataManager().setPrefix(uuid, world, prefix, callback);
	}

	public Map<String, String> getTempPrefixes () {
		Map<String, String> prefixes = new HashMap<>();
		prefixes.putAll(rank.getTempPrefixes());
		prefixes.putAll(tempPrefixes);
		return prefixes;
	}

	public String getTempPrefix (String world) {
		return getTempPrefixes().get(world);
	}

	public void setTempPrefix (String world, String prefix,
		Date expiry, DataCallback<?> callback) {

		// A null prefix stays null, which clears that world's entry; otherwise it becomes raw
		// expiry, ':' and the text, the form refresh splits apart again.
		prefix = prefix == null ? null :
			(Dates.raw(expiry) + ":" + prefix);

		tempPrefixes.put(world, prefix);
		refresh();

		UUID uuid = offlinePlayer.getUniqueId();
		plugin.getDataManager().setTempPrefix(uuid, world, prefix, callback);
	}

	public Map<String, String> getSuffixes () {
		Map<String, String> suffixes = new HashMap<>();
		suffixes.putAll(rank.getSuffixes());
		suffixes.putAll(this.suffixes);
		return suffixes;
	}

	public String getSuffix (String world) {
		return getSuffixes().get(world);
	}

	public void setSuffix (String world, String suffix,
		DataCallback<?> callback) {

		suffixes.put(world, suffix);
		refresh();

		UUID uuid = offlinePlayer.getUniqueId();
		plugin.getDataManager().setSuffix(uuid, world, suffix, callback);
	}

	public Map<String, String> getTempSuffixes () {
		Map<String, String> suffixes = new HashMap<>();
		suffixes.putAll(rank.getTempSuffixes());
		suffixes.putAll(tempSuffixes);
		return suffixes;
	}

	public String getTempSuffix (String world) {
		return getTempSuffixes().get(world);
	}

	public void setTempSuffix (String world, String suffix,
		Date expiry, DataCallback<?> callback) {

		suffix = suffix == null ? null :
			(Dates.raw(expiry) + ":" + suffix);

		tempSuffixes.put(world, suffix);
		refresh();

		UUID uuid = offlinePlayer.getUniqueId();
		plugin.getDataManager().setTempSuffix(uuid, world, suffix, callback);
	}

	public Map<String, Boolean> getBuild () {
		Map<String, Boolean> build = new HashMap<>();
		build.putAll(rank.getBuild());
		build.putAll(this.build);
		return build;
	}

	public Boolean getBuild (String world) {
		return getBuild().get(world);
	}

	/**
	 * Stores and persists the flag without a refresh, since refresh reads no build data.
	 */
	public void setBuild (String world, Boolean build, DataCallback<?> callback) {
		this.build.put(world, build);

		UUID uuid = offlinePlayer.getUniqueId();
		plugin.getDataManager().setBuild(uuid, world, build, callback);
	}

	public Map<String, String> getTempBuild () {
		Map<String, String> build = new HashMap<>();
		build.putAll(rank.getTempBuild());
		build.putAll(tempBuild);
		return build;
	}

	public String getTempBuild (String world) {
		return getTempBuild().get(world);
	}

	public void setTempBuild (String world, Boolean build,
		Date expiry, DataCallback<?> callback) {

		// Encoded as raw expiry, ':' and "true" or "false"; a null flag clears the world's entry.
		String value = build == null ? null :
			Dates.raw(expiry) + ":" + build.toString();
		tempBuild.put(world, value);

		UUID uuid = offlinePlayer.getUniqueId();
		plugin.getDataManager().setTempBuild(uuid, world, value, callback);
	}

	/**
	 * Nothing to apply for an offline player; PermissiblePlayer overrides this to rebuild its
	 * attachments and display name.
	 */
	public void refresh () {}

	/**
	 * Fetches the fields one after another: rank, temp rank, prefixes, temp prefixes, suffixes,
	 * temp suffixes, build, temp build, then permissions. The finished object reaches callback
	 * only at the end of that chain.
	 */
	public static final void load (OfflinePlayer player,
		DataCallback<OfflinePermissiblePlayer> callback) {

		plugin.logger.debug("Getting UUID and DataManager");

		UUID uuid = player.getUniqueId();
		DataManager data = plugin.getDataManager();

		plugin.logger.debug("Creating variables");

		// Storage cells give the anonymous callbacks something they can assign to, since they
		// cannot reassign captured locals; the maps and the list are filled in place for the same
		// reason.
		Storage<Rank> rank = new Storage<>();
		Storage<Rank> tempRank = new Storage<>();
		Storage<Date> rankExpiry = new Storage<>();

		Map<String, String>  prefixes = new HashMap<>(), tempPrefixes = new HashMap<>(),
			suffixes = new HashMap<>(), tempSuffixes = new HashMap<>(),
			tempBuild = new HashMap<>();
		Map<String, Boolean> build = new HashMap<>();
		List<Permission> permissions = new ArrayList<>();

		plugin.logger.debug("Creating permissions callback");

		// Callbacks are declared from the last step to the first because each one refers to the
		// next, which must already exist as a local.
		DataCallback<Map<String, List<String>>> permissionsCallback =
			new DataCallback<Map<String, List<String>>>() {

			@Override
			public void call (Map<String, List<String>> playerPermissions) {
				// A null reply leaves the list empty; each entry maps a world name to permission
				// strings, parsed with that world.
				if (playerPermissions != null) {
					for (Map.Entry<String, List<String>> worldPermissions : playerPermissions.entrySet()) {
						for (String worldPermission : worldPermissions.getValue()) {
							permissions.add(plugin.parsePermission(
								worldPermission, worldPermissions.getKey()));
						}
					}
				}

				plugin.logger.debug("Saved permissions from callback, returning OfflinePermissiblePlayer object");

				// An online player gets the subclass, whose constructor applies the attachments at
				// once.
				if (player instanceof Player) {
					PermissiblePlayer permissiblePlayer =
							new PermissiblePlayer((Player) player, rank.value, tempRank.value, rankExpiry.value,
								permissions, prefixes, tempPrefixes, suffixes, tempSuffixes, build, tempBuild);
					callback.call(permissiblePlayer);
				} else {
					callback.call(new OfflinePermissiblePlayer(player, rank.value, tempRank.value, rankExpiry.value,
						permissions, prefixes, tempPrefixes, suffixes, tempSuffixes, build, tempBuild));
				}
			}
		};

		plugin.logger.debug("Creating temp build callback");

		DataCallback<Map<String, String>> tempBuildCallback =
			new DataCallback<Map<String, String>>() {

			@Override
			public void call (Map<String, String> playerTempBuild) {
				// A null reply from the data manager leaves the map empty and the chain goes on;
				// the steps below handle null the same way.
				if (playerTempBuild != null) {
					tempBuild.putAll(playerTempBuild);
				}

				plugin.logger.debug("Saved temp build from callback, getting permissions");
				data.getPermissions(uuid, permissionsCallback);
			}
		};

		plugin.logger.debug("Creating build callback");

		DataCallback<Map<String, Boolean>> buildCallback =
			new DataCallback<Map<String, Boolean>>() {

			@Override
			public void call (Map<String, Boolean> playerBuild) {
				if (playerBuild != null) {
					build.putAll(playerBuild);
				}

				plugin.logger.debug("Saved build from callback, getting temp build");
				data.getTempBuild(uuid, tempBuildCallback);
			}
		};

		plugin.logger.debug("Creating temp suffixes callback");

		DataCallback<Map<String, String>> tempSuffixesCallback =
			new DataCallback<Map<String, String>>() {

			@Override
			public void call (Map<String, String> playerTempSuffixes) {
				if (playerTempSuffixes != null) {
					tempSuffixes.putAll(playerTempSuffixes);
				}

				plugin.logger.debug("Saved temp suffixes from callback, getting build");
				data.getBuild(uuid, buildCallback);
			}
		};

		plugin.logger.debug("Creating suffixes callback");

		DataCallback<Map<String, String>> suffixesCallback =
			new DataCallback<Map<String, String>>() {

			@Override
			public void call (Map<String, String> playerSuffixes) {
				if (playerSuffixes != null) {
					suffixes.putAll(playerSuffixes);
				}

				plugin.logger.debug("Saved suffixes from callback, getting build");
				data.getTempSuffixes(uuid, tempSuffixesCallback);
			}
		};

		plugin.logger.debug("Creating temp prefixes callback");

		DataCallback<Map<String, String>> tempPrefixesCallback =
			new DataCallback<Map<String, String>>() {

			@Override
			public void call (Map<String, String> playerTempPrefixes) {
				if (playerTempPrefixes != null) {
					tempPrefixes.putAll(playerTempPrefixes);
				}

				plugin.logger.debug("Saved prefixes from callback, getting suffixes");
				data.getSuffixes(uuid, suffixesCallback);
			}
		};

		plugin.logger.debug("Creating prefixes callback");

		DataCallback<Map<String, String>> prefixesCallback =
			new DataCallback<Map<String, String>>() {

			@Override
			public void call (Map<String, String> playerPrefixes) {
				if (playerPrefixes != null) {
					prefixes.putAll(playerPrefixes);
				}

				plugin.logger.debug("Saved prefixes from callback, getting temp prefixes");
				data.getTempPrefixes(uuid, tempPrefixesCallback);
			}
		};

		plugin.logger.debug("Creating temp rank callback");

		DataCallback<String> tempRankCallback = new DataCallback<String>() {

			@Override
			public void call (String playerTempRank) {
				if (playerTempRank != null) {
					// The stored form is raw expiry, ':' and rank name; a name missing from
					// plugin.ranks leaves tempRank null.
					String[] split = playerTempRank.split(":");
					tempRank.value = plugin.ranks.get(split[1]);
					rankExpiry.value = Dates.fromRaw(split[0]);
				} else {
					tempRank.value = null;
					rankExpiry.value = null;
				}

				plugin.logger.debug("Saved temp rank from callback, getting prefixes");
				data.getPrefixes(uuid, prefixesCallback);
			}

		};

		plugin.logger.debug("Creating rank callback");

		DataCallback<String> rankCallback = new DataCallback<String>() {

			@Override
			public void call (String playerRank) {
				// A rank name missing from plugin.ranks, a null reply included, falls back to the
				// rank stored under the null key.
				rank.value = plugin.ranks.containsKey(playerRank) ?
					plugin.ranks.get(playerRank) : plugin.ranks.get(null);

				plugin.logger.debug("Saved rank from callback, getting temp rank");
				data.getTempRank(uuid, tempRankCallback);
			}

		};

		plugin.logger.debug("Callbacks created, getting rank");

		// Starts the chain; the caller's callback runs only after the permissions step.
		data.getRank(uuid, rankCallback);
	}
}
