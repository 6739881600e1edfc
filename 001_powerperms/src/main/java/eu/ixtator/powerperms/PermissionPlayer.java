package eu.ixtator.powerperms;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Holds one player's rank, prefix, suffix and resolved permissions; fields are filled after
 * construction by scheduled tasks, so getters may return null until loading finishes.
 */
public class PermissionPlayer {

    public final OfflinePlayer player;
    private Main plugin;
    private String rank;
    private String prefix;
    private String suffix;
    /**
     * Replaced with a new map at the start of each load, so a reader holding the old reference
     * keeps the previous set.
     */
    private ConcurrentMap<String, Boolean> permissions;

    public PermissionPlayer(Main plugin, OfflinePlayer player) {

        this.plugin = plugin;
        this.player = player;

        // Load asynchronously to avoid blocking the Minecraft server while we
        // perform heavy operations
        new BukkitRunnable() {
            @Override
            public void run() {
                // An online player supplies the current world; an offline one loads global data
                // only, with world left null.
                if (player instanceof Player)
                    PermissionPlayer.this.load(player.getUniqueId().toString(), ((Player) player).getWorld().getName());
                else
                    PermissionPlayer.this.load(player.getUniqueId().toString());
            }
        }.runTaskAsynchronously(plugin);

    }

    /**
     * @return The player's rank.
     */
    public String getRank() {

        return this.rank;

    }

    /**
     * @return The player's prefix.
     */
    public String getPrefix() {

        return this.prefix;

    }

    /**
     * @return The player's suffix.
     */
    public String getSuffix() {

        return this.suffix;

    }

    /**
     * @return The player's permissions. This copies the internal data structure
     * so that changes to the returned map don't affect it.
     */
    public Map<String, Boolean> getPermissions() {

        // Empty until load has assigned the map, since it starts out null.
        return permissions == null ? new HashMap<>() : new HashMap<>(permissions);

    }


    /**
     * Load all permissions, prefix and suffix, without a specific world.
     *
     * WARNING:
     * If using MySQL, this will execute queries on the calling thread
     * and therefore should only be called from an async handler.
     */
    public void load(String uuid) {

        load(uuid, null);

    }

    /**
     * Load all permissions, prefix and suffix.
     *
     * WARNING:
     * If using MySQL, this will execute queries on the calling thread
     * and therefore should only be called from an async handler.
     */
    public void load(String uuid, String world) {

        // Created before any task is scheduled so getPermissions never sees null once load has
        // begun.
        this.permissions = new ConcurrentHashMap<>();

        // With plain yaml, no SQL is needed and everything is loaded on the main thread
        if(Main.mysql == null) {

            // The yaml path does all its work in a main-thread task, so this method returns before
            // the fields are set.
            new BukkitRunnable() {
                @Override
                public void run() {

                    // Load rank, prefix and suffix from the config
                    rank = Permissions.getConfigRank(plugin, player);
                    prefix = Permissions.getConfigPlayerPrefix(plugin, player, world);
                    // A player's own prefix wins; the rank's prefix is used only when the player
                    // has none for this world or globally.
                    if(prefix == null)
                        prefix = Permissions.getRankPrefix(plugin, rank, world);
                    suffix = Permissions.getConfigPlayerSuffix(plugin, player, world);
                    if(suffix == null)
                        suffix = Permissions.getRankSuffix(plugin, rank, world);

                    // Insert rank's permissions
                    for (Map.Entry<String, Boolean> perm :
                            Permissions.loadRankPermissions(plugin, player, rank, world).entrySet()) {
                        // Rank entries go in first so the player entries below can replace them.
                        permissions.put(perm.getKey(), perm.getValue());
                    }

                    // Add player config permissions after the rank's
                    for (Map.Entry<String, Boolean> perm :
                            Permissions.loadPlayerConfigPermissions(plugin, player, world).entrySet()) {
                        // Player entries override rank entries for the same key; for example, a
                        // rank granting "a.b" and a player entry "-a.b" leaves "a.b" set to false.
                        permissions.remove(perm.getKey());
                        permissions.put(perm.getKey(), perm.getValue());
                    }
                }
            }.runTask(plugin);
            return;
        }

        // Cache the rank and prefix in case we need them to load the rank's permissions
        rank = Permissions.getMysqlRank(plugin, uuid);
        prefix = Permissions.getMysqlPlayerPrefix(plugin, uuid, world);
        suffix = Permissions.getMysqlPlayerSuffix(plugin, uuid, world);
        // Final so the main-thread task below can capture it.
        final ConcurrentMap<String, Boolean> playerPermissions = Permissions.loadPlayerMysqlPermissions(plugin, uuid, world);

        // Add the rest of the attributes after we came back to the main thread
        new BukkitRunnable() {
            @Override
            public void run() {
                // Rank fallback happens on the main thread because it reads the plugin config.
                if(prefix == null)
                    prefix = Permissions.getRankPrefix(plugin, rank, world);
                if(suffix == null)
                    suffix = Permissions.getRankSuffix(plugin, rank, world);

                // Insert rank's permissions
                for (Map.Entry<String, Boolean> perm :
                        Permissions.loadRankPermissions(plugin, player, rank, world).entrySet()) {
                    permissions.put(perm.getKey(), perm.getValue());
                }

                // Add player MySQL permissions after the rank's
                for (Map.Entry<String, Boolean> perm :
                        playerPermissions.entrySet()) {
                    // Player MySQL permissions take precedence over rank permissions for equal
                    // keys.
                    permissions.remove(perm.getKey());
                    permissions.put(perm.getKey(), perm.getValue());
                }
            }
        }.runTask(plugin);

    }

}
