package eu.ixtator.powerperms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Static helpers that read ranks, prefixes, suffixes and permissions from the plugin config or
 * MySQL and apply them to online players.
 */
public class Permissions {

    /**
     * Adds permissions for every player one by one
     *
     * @see #add(Main, Player)
     */
    public static void add(Main plugin) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            add(plugin, player);
        }
    }

    /**
     * Adds permissions for this player, gets permissions asynchronously if using
     * MySQL.
     *
     * @param plugin Plugin instance
     * @param player Online player to add permissions for
     */
    public static void add(Main plugin, Player player) {

        // The attachment is created on the calling thread immediately; with MySQL it stays empty
        // until the nested main-thread task fills it.
        final PermissionAttachment attachment = player.addAttachment(plugin);

        // With plain yaml, we can go with a simple function call
        // because this doesn't require I/O operations
        if(Main.mysql == null) {

            // Load attachment
            for (Map.Entry<String, Boolean> permission : Permissions.loadRankPermissions(plugin, player).entrySet()) {
                attachment.setPermission(permission.getKey(), permission.getValue());
            }

            // Add player config permissions after the rank's ones to allow known overriding
            for (Map.Entry<String, Boolean> permission : Permissions.loadPlayerConfigPermissions(plugin, player).entrySet()) {
                // Unsetting before setting makes the player's value replace any value the rank
                // gave.
                attachment.unsetPermission(permission.getKey());
                attachment.setPermission(permission.getKey(), permission.getValue());
            }

            // Add the attachment to the HashMap for future use
            Main.hashmap.put(player.getUniqueId(), attachment);

            return;
        }

        // Query the database asynchronously
        final String uuid = player.getUniqueId().toString();
        // Captured on the calling thread so the async task does not read player state.
        final String world = player.getWorld().getName();
        new BukkitRunnable() {
            @Override
            public void run() {

                // Database reads run off the main thread; attachment changes are made in the
                // nested task on the main thread.
                String rank = Permissions.getMysqlRank(plugin, uuid);
                final ConcurrentMap<String, Boolean> playerPermissions = Permissions.loadPlayerMysqlPermissions(plugin, uuid, world);

                // Load attachment after querying
                new BukkitRunnable() {
                    @Override
                    public void run() {

                        // Add attachment to the player
                        for (Map.Entry<String, Boolean> permission : Permissions.loadRankPermissions(plugin, player, rank).entrySet()) {
                            // Rank entries are applied before the player's so player entries for
                            // the same key overwrite them.
                            attachment.setPermission(permission.getKey(), permission.getValue());
                        }
                        // No unset is done here; setPermission replaces any existing value for the
                        // same key.
                        for (Map.Entry<String, Boolean> permission : playerPermissions.entrySet()) {
                            attachment.setPermission(permission.getKey(), permission.getValue());
                        }

                        // Add the attachment to the HashMap for future use
                        Main.hashmap.put(player.getUniqueId(), attachment);

                    }
                }.runTask(plugin);
            }
        }.runTaskAsynchronously(plugin);

    }

    /**
     * Clear permissions from all players One by One.
     *
     * @see #clear(Player)
     */
    public static void clear() {

        for (Player player : Bukkit.getOnlinePlayers()) {
            clear(player);
        }

    }

    /**
     * Clear player's PowerPerms permissions.
     *
     * @param player Player to clear an attachment for
     */
    public static void clear(Player player) {

        // Looked up before the map entry is removed, because removal would lose the attachment
        // reference. A player not mapped yet (MySQL load still pending) has nothing to remove.
        if (Main.hashmap.get(player.getUniqueId()) != null) {
            player.removeAttachment(Main.hashmap.get(player.getUniqueId()));
            Main.hashmap.remove(player.getUniqueId());
        }

    }

    /**
     * Apply player's prefix and suffix.
     *
     * @param player Player to apply prefix and suffix for
     */
    public static void applyName(Main plugin, Player player) {

        // Captured up front so the async path does not touch the player from another thread.
        final String uuid = player.getUniqueId().toString();
        final String world = player.getWorld().getName();

        // With plain yaml, we can go with a simple function call
        // because this doesn't require I/O operations
        if(Main.mysql == null) {
            // Check for the player's own prefix and suffix
            String prefix = Permissions.getConfigPlayerPrefix(plugin, player);
            if(prefix == null)
                prefix = Permissions.getRankPrefix(plugin, Permissions.getConfigRank(plugin, player), world);
            String suffix = Permissions.getConfigPlayerSuffix(plugin, player);
            if(suffix == null)
                suffix = Permissions.getRankSuffix(plugin, Permissions.getConfigRank(plugin, player), world);

            // Apply prefix and suffix
            player.setDisplayName(ChatColor.translateAlternateColorCodes('&',
                    (prefix == null ? "" : prefix) + player.getDisplayName() + (suffix == null ? "" : suffix) + "&r"));

            return;
        }

        // MySQL : Set prefix and suffix
        new BukkitRunnable() {
            @Override
            public void run() {

                // Cache prefix and suffix from MySQL
                String rank = Permissions.getMysqlRank(plugin, uuid);
                String mPrefix = Permissions.getMysqlPlayerPrefix(plugin, uuid, world);
                String mSuffix = Permissions.getMysqlPlayerSuffix(plugin, uuid, world);

                // Apply prefix and suffix
                new BukkitRunnable() {
                    @Override
                    public void run() {

                        // Fall back to the rank's prefix and suffix
                        String fPrefix = mPrefix;
                        String fSuffix = mSuffix;
                        if(fPrefix == null)
                            fPrefix = Permissions.getRankPrefix(plugin, rank, world);
                        if(fSuffix == null)
                            fSuffix = Permissions.getRankSuffix(plugin, rank, world);

                        // Apply prefix and suffix
                        player.setDisplayName(ChatColor.translateAlternateColorCodes('&',
                                (fPrefix == null ? "" : fPrefix) + player.getDisplayName() + (fSuffix == null ? "" : fSuffix) + "&r"));
                    }
                }.runTask(plugin);
            }
        }.runTaskAsynchronously(plugin);

    }

    /**
     * Resets player's display name to the plain name.
     *
     * @param player Player to deapply a prefix for
     */
    public static void removeName(Player player) {

        player.setDisplayName(player.getName());

    }

    /**
     * Tries to get the rank from the configuration
     *
     * @param plugin Plugin instance
     * @param player Player to load rank
     *
     * @return String if found, null if not
     */
    public static String getConfigRank(Main plugin, OfflinePlayer player) {

        // Config key is "players.<uuid>.rank"; returns null when unset.
        return plugin.getConfig().getString("players." + player.getUniqueId().toString() + ".rank");

    }

    /**
     * Tries to get the rank from the MySQL server
     *
     * @param plugin Plugin instance
     * @param uuid UUID of the player
     *
     * @return String if rank was found, null if failed to get query / no elements
     */
    public static String getMysqlRank(Main plugin, String uuid) {

        // The uuid is escaped because it is concatenated into a quoted SQL literal.
        ResultSet rank = Main.mysql.get("SELECT rank FROM powerperms_players WHERE uuid = '" + escape(uuid) + "';");

        try {

            // With no row, next() returns false and getString throws SQLException, so an unknown
            // player logs an error and yields null.
            rank.next();
            return rank.getString("rank");

        } catch(SQLException e) {

            // Query failed or there is not elements in resultset
            plugin.logger.error("Couldn't get rank", e);
            return null;

        }

    }

    /**
     * Get a HashMap containing the permissions of the player's rank, including
     * per-world permissions if the player is online.
     *
     * @param plugin Plugin instance
     * @param player Player to load rank and world from if applicable
     *
     * @return HashMap<String, Boolean> ready to be inserted in an attachment
     */
    public static Map<String, Boolean> loadRankPermissions(Main plugin, OfflinePlayer player) {

        return Permissions.loadRankPermissions(plugin, player, null, null);

    }

    /**
     * Get a HashMap containing the permissions of a specified rank, including
     * per-world permissions if the player is online.
     *
     * @param plugin Plugin instance
     * @param player Player to load rank and world from if applicable
     * @param rank Rank to use, ignoring the player and using specified rank instead
     *             for ranks
     *
     * @return HashMap<String, Boolean> ready to be inserted in an attachment
     */
    public static Map<String, Boolean> loadRankPermissions(Main plugin, OfflinePlayer player, String rank) {

        return Permissions.loadRankPermissions(plugin, player, rank, null);

    }

    /**
     * Get a HashMap containing the permissions of a specified rank, including
     * per-world permissions.
     *
     * @param plugin Plugin instance
     * @param player Player to load rank and world from if applicable
     * @param rank Rank to use, ignoring the player and using specified rank instead
     *             for ranks
     * @param world World to load rank permissions from, replaced by the player's
     *              actual world if the player is online
     *
     * @return HashMap<String, Boolean> ready to be inserted in an attachment
     */
    public static Map<String, Boolean> loadRankPermissions(Main plugin, OfflinePlayer player, String rank, String world) {

        // Init the output HashMap containing String permission and boolean power
        Map<String, Boolean> permissions = new HashMap<>();

        // Load uuid and rank
        String uuid = player.getUniqueId().toString();
        // A rank given by the caller is used as is; otherwise it is read from the player's config
        // entry.
        if(rank == null)
            rank = plugin.getConfig().getString("players." + uuid + ".rank");

        // Load world
        if(player instanceof Player)
            world = player instanceof Player ? ((Player) player).getWorld().getName() : null;

        // Load inheritances separately as they need to be inserted
        // before permissions are added
        List<String> inheritances =
                plugin.getConfig().getStringList("ranks." + rank + ".global.inheritance");
        // Only read when a world is known; stays null otherwise and is not iterated because of the
        // early return below.
        List<String> worldInheritances = world != null
                ? plugin.getConfig().getStringList("ranks." + rank + ".worlds." + world + ".inheritance") : null;


        // Add inherited permissions

        // Global :
        for (String inheritance : inheritances) {
            for(String permission : plugin.getConfig().getStringList("ranks." + inheritance + ".global.permissions")) {
                permissions.remove(permission); // Remove permission first in case it already exists
                // A leading "-" denies the permission: "-fly" stores "fly" as false, and "fly"
                // stores true.
                permissions.put(permission.startsWith("-") ? permission.substring(1) : permission, !permission.startsWith("-"));
            }
        }

        // Add rank permissions.
        for(String permission : plugin.getConfig().getStringList("ranks." + rank + ".global.permissions")) {
            permissions.remove(permission); // Remove permission first in case it already exists
            permissions.put(permission.startsWith("-") ? permission.substring(1) : permission, !permission.startsWith("-"));
        }

        // Per-world (stop here if there is no world since we already did the global now)
        if(world == null)
            return permissions;
        for (String worldInheritance : worldInheritances) {
            for(String permission : plugin.getConfig().getStringList("ranks." + worldInheritance + ".worlds." + world + ".permissions")) {
                permissions.remove(permission); // Remove permission first in case it already exists
                permissions.put(permission.startsWith("-") ? permission.substring(1) : permission, !permission.startsWith("-"));
            }
        }

        // Add rank per-world permissions.
        for(String permission : plugin.getConfig().getStringList("ranks." + rank + ".worlds." + world + ".permissions")) {
            permissions.remove(permission); // Remove permission first in case it already exists
            permissions.put(permission.startsWith("-") ? permission.substring(1) : permission, !permission.startsWith("-"));
        }

        return permissions;
    }

    /**
     * Load per-player global and per-world permissions
     *
     * @param plugin Plugin instance, required for config
     * @param player Player to load permissions for
     *
     * @return HashMap<String, Boolean> containing permissions
     */
    public static Map<String, Boolean> loadPlayerConfigPermissions(Main plugin, OfflinePlayer player) {

        return loadPlayerConfigPermissions(plugin, player, null);

    }

    /**
     * Load per-player global and per-world permissions
     *
     * @param plugin Plugin instance, required for config
     * @param player Player to load permissions for, rank permissions are not included
     * @param world World to use if the player isn't online (ignored otherwise)
     *
     * @return HashMap<String, Boolean> containing permissions
     */
    public static Map<String, Boolean> loadPlayerConfigPermissions(Main plugin, OfflinePlayer player, String world) {

        // Init return HashMap
        Map<String, Boolean> permissions = new HashMap<>();

        // Get UUID and actual world if the player is online
        String uuid = player.getUniqueId().toString();
        // For an online player the world argument is ignored in favour of the current world.
        if(player instanceof Player)
            world = ((Player) player).getWorld().getName();

        // Add generic permissions into the HashMap
        for(String permission : plugin.getConfig().getStringList("players." + uuid + ".global.permissions")) {
            permissions.remove(permission); // Remove permission first in case it already exists
            permissions.put(permission.startsWith("-") ? permission.substring(1) : permission, !permission.startsWith("-"));
        }

        // Stop here and return the HashMap if not in a world
        if(world == null)
            return permissions;

        // Add per-world permissions into the HashMap
        for(String permission : plugin.getConfig().getStringList("players." + uuid + ".worlds." + world + ".permissions")) {
            permissions.remove(permission); // Remove permission first in case it already exists
            permissions.put(permission.startsWith("-") ? permission.substring(1) : permission, !permission.startsWith("-"));
        }

        return permissions;

    }

    /**
     * Load per-player global and per-world permissions from MySQL.
     *
     * @param plugin Plugin instance, required for logging
     * @param uuid Player's UUID to load permissions for
     * @param world World the player is in
     *
     * @return ConcurrentMap<String, Boolean> containing the player's permissions
     */
    public static ConcurrentMap<String, Boolean> loadPlayerMysqlPermissions(Main plugin, String uuid, String world) {

        ConcurrentMap<String, Boolean> permissions = new ConcurrentHashMap<>();
        // Both queries run before iteration; world is escaped, so a null world is sent as the
        // string "null" and matches no NULL column.
        ResultSet globalResult = Main.mysql.get("SELECT permission FROM powerperms_permissions WHERE uuid = '"
                + escape(uuid) + "' AND world IS NULL;");
        ResultSet worldResult = Main.mysql.get("SELECT permission FROM powerperms_permissions WHERE uuid = '"
                + escape(uuid) + "' AND world = '" + escape(world) + "';");

        // Iterate over the ResultSet to get global permissions
        try {

            // If the query fails partway, entries read so far are kept and the per-world pass
            // still runs.
            while(globalResult.next()) {
                String permission = globalResult.getString("permission");

                // Invert permission if negated
                boolean negative = permission.startsWith("-");
                // A leading "-" marks a denial; "-build" becomes key "build" mapped to false.
                permission = negative ? permission.substring(1) : permission;

                // Add to the ConcurrentHashMap
                permissions.put(permission, !negative);
            }
        } catch(SQLException e) {

            // Query failed or there is not elements in resultset
            plugin.logger.error("Couldn't iterate over global permissions", e);

        }

        // Iterate over the ResultSet to get per-world permissions
        try {

            // Per-world rows run second so they override global rows with the same key.
            while(worldResult.next()) {
                String permission = worldResult.getString("permission");

                // Invert permission if negated
                boolean negative = permission.startsWith("-");
                permission = negative ? permission.substring(1) : permission;

                // Add to the ConcurrentHashMap
                permissions.remove(permission);
                permissions.put(permission, !negative);
            }
        } catch(SQLException e) {

            // Query failed or there is not elements in resultset
            plugin.logger.error("Couldn't iterate over per-world permissions", e);

        }

        return permissions;

    }

    /**
     * Get player's own prefix from the configuration.
     *
     * @param plugin Plugin instance needed for the config
     * @param player Player to get prefix from
     *
     * @return String if found, null otherwise
     */
    public static String getConfigPlayerPrefix(Main plugin, OfflinePlayer player) {

        return getConfigPlayerPrefix(plugin, player, null);

    }

    /**
     * Get player's own prefix from the configuration.
     *
     * @param plugin Plugin instance needed for the config
     * @param player Player to get prefix from
     * @param world World to use if the player isn't online (ignored otherwise)
     *
     * @return String if found, null otherwise
     */
    public static String getConfigPlayerPrefix(Main plugin, OfflinePlayer player, String world) {

        String prefix = null;

        String uuid = player.getUniqueId().toString();
        // Online players always use their current world, whatever was passed.
        if(player instanceof Player)
            world = ((Player) player).getWorld().getName();

        // A per-world prefix takes precedence; the global prefix is used only if the world has
        // none.
        if(world != null)
            prefix = plugin.getConfig().getString("players." + uuid + ".worlds." + world + ".prefix");
        if(prefix == null)
            prefix = plugin.getConfig().getString("players." + uuid + ".global.prefix");

        return prefix;

    }

    /**
     * Get player's own prefix from the MySQL server.
     *
     * @param plugin Plugin instance needed for logging
     * @param uuid String player's UUID to get prefix from
     * @param world String the prefix will be restricted to
     *
     * @return String if found, null otherwise or on failed query
     */
    public static String getMysqlPlayerPrefix(Main plugin, String uuid, String world) {

        String prefix = null;

        ResultSet worldPrefix = Main.mysql.get("SELECT prefix FROM powerperms_prefixes WHERE uuid = '"
                + escape(uuid) + "' AND world = '" + escape(world) + "';");
        ResultSet globalPrefix = Main.mysql.get("SELECT prefix FROM powerperms_players WHERE uuid = '"
                + escape(uuid) + "';");

        try {
            // isBeforeFirst is false for an empty result, so a missing row leaves the prefix
            // unchanged rather than throwing.
            if(globalPrefix.isBeforeFirst()) {
                globalPrefix.next();
                prefix = globalPrefix.getString("prefix");
            }
            // Read after the global value, so a per-world prefix overrides it.
            if(worldPrefix.isBeforeFirst()) {
                worldPrefix.next();
                prefix = worldPrefix.getString("prefix");
            }
            return prefix;
        } catch(SQLException e) {

            // Query failed or there is not elements in resultset
            plugin.logger.error("Couldn't iterate over prefix", e);
            return null;

        }

    }

    /**
     * Tries to get a rank's global prefix from the config.
     *
     * @param plugin Plugin instance needed for the config
     * @param rank Rank to get prefix from
     *
     * @return String if found, null otherwise
     */
    public static String getRankPrefix(Main plugin, String rank) {

        return getRankPrefix(plugin, rank, null);

    }

    /**
     * Tries to get a rank's prefix from the config, with a specific world.
     *
     * @param plugin Plugin instance needed for the config
     * @param rank Rank to get prefix from
     * @param world World to restrict the prefix
     *
     * @return String if found, null otherwise
     */
    public static String getRankPrefix(Main plugin, String rank, String world) {

        String prefix = null;
        // Per-world rank prefix first, falling back to the rank's global prefix.
        if(world != null)
            prefix = plugin.getConfig().getString("ranks." + rank + ".worlds." + world + ".prefix");
        if(prefix == null)
            prefix = plugin.getConfig().getString("ranks." + rank + ".global.prefix");

        return prefix;

    }

    /**
     * Get player's own suffix from the configuration.
     *
     * @param plugin Plugin instance needed for the config
     * @param player Player to get suffix from
     *
     * @return String if found, null otherwise
     */
    public static String getConfigPlayerSuffix(Main plugin, OfflinePlayer player) {

        return getConfigPlayerSuffix(plugin, player, null);

    }

    /**
     * Get player's own suffix from the configuration.
     *
     * @param plugin Plugin instance needed for the config
     * @param player Player to get suffix from
     * @param world World to use if the player isn't online (ignored otherwise)
     *
     * @return String if found, null otherwise
     */
    public static String getConfigPlayerSuffix(Main plugin, OfflinePlayer player, String world) {

        String suffix = null;

        String uuid = player.getUniqueId().toString();
        // Same world rule as for prefixes: an online player's current world wins.
        if(player instanceof Player)
            world = ((Player) player).getWorld().getName();

        if(world != null)
            suffix = plugin.getConfig().getString("players." + uuid + ".worlds." + world + ".suffix");
        if(suffix == null)
            suffix = plugin.getConfig().getString("players." + uuid + ".global.suffix");

        return suffix;

    }

    /**
     * Get player's own suffix from the MySQL server.
     *
     * @param plugin Plugin instance needed for logging
     * @param uuid String player's UUID to get suffix from
     * @param world String the suffix will be restricted to
     *
     * @return String if found, null otherwise or on failed query
     */
    public static String getMysqlPlayerSuffix(Main plugin, String uuid, String world) {

        String suffix = null;

        ResultSet worldSuffix = Main.mysql.get("SELECT suffix FROM powerperms_suffixes WHERE uuid = '"
                + escape(uuid) + "' AND world = '" + escape(world) + "';");
        ResultSet globalSuffix = Main.mysql.get("SELECT suffix FROM powerperms_players WHERE uuid = '"
                + escape(uuid) + "';");

        try {
            // The global suffix is read first and then overridden by a per-world row if present.
            if(globalSuffix.isBeforeFirst()) {
                globalSuffix.next();
                suffix = globalSuffix.getString("suffix");
            }
            if(worldSuffix.isBeforeFirst()) {
                worldSuffix.next();
                suffix = worldSuffix.getString("suffix");
            }
            return suffix;
        } catch(SQLException e) {

            // Query failed or there is not elements in resultset
            plugin.logger.error("Couldn't iterate over suffix", e);
            return null;

        }

    }

    /**
     * Tries to get a rank's global suffix from the config.
     *
     * @param plugin Plugin instance needed for the config
     * @param rank Rank to get suffix from
     *
     * @return String if found, null otherwise
     */
    public static String getRankSuffix(Main plugin, String rank) {

        return getRankSuffix(plugin, rank, null);

    }

    /**
     * Tries to get a rank's suffix from the config, with a specific world.
     *
     * @param plugin Plugin instance needed for the config
     * @param rank Rank to get suffix from
     * @param world World to restrict the suffix
     *
     * @return String if found, null otherwise
     */
    public static String getRankSuffix(Main plugin, String rank, String world) {

        String suffix = null;
        // Per-world rank suffix first, falling back to the rank's global suffix.
        if(world != null)
            suffix = plugin.getConfig().getString("ranks." + rank + ".worlds." + world + ".suffix");
        if(suffix == null)
            suffix = plugin.getConfig().getString("ranks." + rank + ".global.suffix");

        return suffix;

    }

    /**
     * Escapes a value for use inside a quoted SQL string literal.
     * A null value becomes the text "null".
     */
    private static String escape(String value) {

        // Backslashes are doubled before quotes are doubled, so the quote escaping adds no
        // backslashes to be doubled. For example, it\'s becomes it\\''s.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");

    }

}
