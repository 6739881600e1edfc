/*
 * Registers an anonymous PermissionsImporter under the name "PowerPerms" so that other code can
 * query an OfflinePlayer's rank, prefix, suffix and permissions. Every query first looks in the
 * shared static Main.players map and answers from the cached PermissionPlayer when the player's
 * UUID is present. An uncached player is answered from configuration through the Permissions
 * helpers when Main.mysql is null, and gets null otherwise. load and unload add and remove entries
 * in Main.players, which decides which of those paths later queries take.
 */
package eu.ixtator.powerperms;

import eu.ixtator.importer.permissions.PermissionsImporter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

class ImporterRegistry {

	/**
	 * Passed to every Permissions config lookup and to each new PermissionPlayer.
	 */
	private Main plugin;

	public ImporterRegistry(Main plugin) {
		this.plugin = plugin;
	}

	void register() {
		PermissionsImporter.register("PowerPerms", new PermissionsImporter() {
			@Override
			public String getRank(OfflinePlayer player) {
				UUID uuid = player.getUniqueId();
				// The order is cache, then config when no MySQL connection is set; with MySQL set
				// and no cache entry the method returns null.
				if (Main.players.containsKey(uuid)) {
					return Main.players.get(uuid).getRank();
				} else if (Main.mysql == null) {
					return Permissions.getConfigRank(plugin, player);
				} else {
					return null;
				}
			}

			@Override
			@Deprecated
			public List<String> getRanks(OfflinePlayer player) {
				List<String> ranks = new ArrayList<>();
				// The list always has exactly one element, which is null whenever getRank returns
				// null.
				ranks.add(getRank(player));
				return ranks;
			}

			@Override
			public String getPrefix(OfflinePlayer player) {
				UUID uuid = player.getUniqueId();
				if (Main.players.containsKey(uuid)) {
					return Main.players.get(uuid).getPrefix();
				} else if (Main.mysql == null) {
					String prefix = Permissions.getConfigPlayerPrefix(plugin, player);
					if (prefix != null) {
						return prefix;
					} else {
						// Without a player-specific prefix in config, the prefix of the player's
						// rank is used instead.
						return Permissions.getRankPrefix(plugin, getRank(player));
					}
				} else {
					return null;
				}
			}

			@Override
			public String getPrefix(OfflinePlayer player, String worldname) {
				UUID uuid = player.getUniqueId();
				if (Main.players.containsKey(uuid)) {
					// The cached path ignores worldname, so it returns the same value as the
					// one-argument overload.
					return Main.players.get(uuid).getPrefix();
				} else if (Main.mysql == null) {
					String prefix = Permissions.getConfigPlayerPrefix(plugin, player, worldname);
					if (prefix != null) {
						return prefix;
					} else {
						return Permissions.getRankPrefix(plugin, getRank(player), worldname);
					}
				} else {
					return null;
				}
			}

			@Override
			@Deprecated
			public String getPrefix(OfflinePlayer player, String worldname, String ladder) {
				// ladder is ignored and the call is delegated to the world-aware overload.
				return getPrefix(player, worldname);
			}

			@Override
			public String getSuffix(OfflinePlayer player) {
				UUID uuid = player.getUniqueId();
				if (Main.players.containsKey(uuid)) {
					return Main.players.get(uuid).getSuffix();
				} else if (Main.mysql == null) {
					String suffix = Permissions.getConfigPlayerSuffix(plugin, player);
					if (suffix != null) {
						return suffix;
					} else {
						// Falls back to the rank's suffix when config holds no player-specific
						// suffix.
						return Permissions.getRankSuffix(plugin, getRank(player));
					}
				} else {
					return null;
				}
			}

			@Override
			public String getSuffix(OfflinePlayer player, String worldname) {
				UUID uuid = player.getUniqueId();
				if (Main.players.containsKey(uuid)) {
					return Main.players.get(uuid).getSuffix();
				} else if (Main.mysql == null) {
					String suffix = Permissions.getConfigPlayerSuffix(plugin, player, worldname);
					if (suffix != null) {
						return suffix;
					} else {
						return Permissions.getRankSuffix(plugin, getRank(player), worldname);
					}
				} else {
					return null;
				}
			}

			@Override
			@Deprecated
			public String getSuffix(OfflinePlayer player, String worldname, String ladder) {
				return getSuffix(player, worldname);
			}

			@Override
			public Boolean hasPermission(OfflinePlayer player, String permission) {
				UUID uuid = player.getUniqueId();
				if (Main.players.containsKey(uuid)) {
					// For a cached player, a permission absent from the map yields null rather
					// than false, unlike the config path.
					return Main.players.get(uuid).getPermissions().get(permission);
				} else if (Main.mysql == null) {
					// Player entries take precedence over rank entries; the map is loaded again
					// for the get, so a hit reads config twice.
					if (Permissions.loadPlayerConfigPermissions(plugin, player).containsKey(permission)) {
						return Permissions.loadPlayerConfigPermissions(plugin, player).get(permission);
					} else if (Permissions.loadRankPermissions(plugin, player).containsKey(permission)) {
						return Permissions.loadRankPermissions(plugin, player).get(permission);
					} else {
						// A permission missing from both the player and the rank config counts as
						// denied.
						return false;
					}
				} else {
					return null;
				}
			}

			@Override
			public Boolean hasPermission(OfflinePlayer player, String permission, String worldname) {
				UUID uuid = player.getUniqueId();
				if (Main.players.containsKey(uuid)) {
					return Main.players.get(uuid).getPermissions().get(permission);
				} else if (Main.mysql == null) {
					if (Permissions.loadPlayerConfigPermissions(plugin, player, worldname).containsKey(permission)) {
						return Permissions.loadPlayerConfigPermissions(plugin, player, worldname).get(permission);
					} else if (Permissions.loadRankPermissions(plugin, player, null, worldname).containsKey(permission)) {
						// The rank argument is null, so the player's own rank is read for worldname.
						return Permissions.loadRankPermissions(plugin, player, null, worldname).get(permission);
					} else {
						return false;
					}
				} else {
					return null;
				}
			}

			@Override
			public void load(OfflinePlayer player) {
				// Removing first and then putting leaves one entry per UUID, built from the data
				// available at load time.
				unload(player);
				Main.players.put(player.getUniqueId(), new PermissionPlayer(plugin, player));
			}

			@Override
			public void unload(OfflinePlayer player) {
				// Once the entry is removed, this player's queries use config or return null,
				// depending on Main.mysql.
				Main.players.remove(player.getUniqueId());
			}
		});
	}
}
