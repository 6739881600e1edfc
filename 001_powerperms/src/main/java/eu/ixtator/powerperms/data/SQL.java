/*
 * Persists each player's ranks, per-world prefix, suffix and build options, and per-world
 * permission lists in tables reached through one shared SQLManager, for MySQL, MariaDB or SQLite.
 * Constructing the class runs Structure.set, which creates the tables and migrates older layouts
 * before any read or write happens. Each DataManager method queues a Main.Task with async(). That
 * task prepares, binds, executes, commits where it writes, and closes. Ranks and options report
 * through the DataCallback with sync(), permissions and deletion with call(). Rows with a NULL
 * date hold the permanent value and dated rows hold temporary ones, and is() lets NULL worlds and
 * dates be matched.
 */
package eu.ixtator.powerperms.data;

import eu.ixtator.core.TaigaPlugin;
import eu.ixtator.core.sql.SQLManager;
import eu.ixtator.core.sql.SQLMetaData;
import eu.ixtator.core.sql.SQLResult;
import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.option.Option;
import eu.ixtator.powerperms.option.OptionSet;
import eu.ixtator.powerperms.option.OptionType;
import eu.ixtator.powerperms.option.Ranks;
import eu.ixtator.powerperms.permissible.Rank;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each overridden operation starts its work with async() on an anonymous Main.Task, so the method
 * returns before the database is touched and results arrive only through the DataCallback. Every
 * statement goes through the one SQLManager, whose setters bind to the statement prepared last.
 * Prepare, bind, execute and close therefore have to run as one unbroken sequence per statement.
 */
public class SQL implements DataManager {
    
    /**
     * Supplies the rank registry that turns stored rank names into Rank objects, the logger for
     * row counts and errors, and config.yml for the default rank used by addPlayerData.
     */
    private final Main plugin = Main.getPlugin(Main.class);
    /**
     * Shared connection wrapper whose dataType selects SQLite syntax (IS, INSERT OR IGNORE) or
     * MySQL/MariaDB syntax (<=>, ON DUPLICATE KEY UPDATE) throughout the class.
     */
    private final SQLManager manager;
    
    /**
     * Structure.set runs synchronously here, so the tables exist in their current layout before
     * this object can hand any task to the manager.
     */
    public SQL(SQLManager manager) {
        this.manager = manager;
        Structure.set(this.manager);
    }

    /**
     * Null-safe equality, for `world` and `date` that are NULL in global and permanent rows (where
     * `= ?` is never true): MySQL and MariaDB have <=>, SQLite has IS.
     */
    private final String is() {
        return manager.dataType == SQLManager.DataType.SQLITE ? " IS " : " <=> ";
    }

    /**
     * Reads every row for the player. A NULL date marks the main rank, and each dated row becomes
     * an entry of the temporary map keyed by its Date. Rows with a date that cannot be parsed are
     * deleted, dated rows naming an unknown rank are skipped, and the main rank falls back to
     * plugin.ranks.get(null) when there is no permanent row or its name is unknown.
     */
    @Override
    public void getRanks(UUID uuid, DataCallback<Ranks> callback) {
        new Main.Task() {
            @Override
            public final void run() {
                // Main.LOCK serialises this task with the other locked rank and option tasks, so
                // their statement sequences on the shared manager do not interleave.
                synchronized(Main.LOCK) {
                    Rank main = null;
                    Map<Date, Rank> temp = new HashMap<>();
                    manager.prepareStatement("SELECT `id`, `rank`, `date` FROM `powerperms_players` WHERE `uuid` = ?;");
                    manager.addString(1, uuid.toString());
                    SQLResult result = manager.get();
                    while(result.next()) {
                        int id = result.getInt("id");
                        // getLong yields a Long that is null for SQL NULL, which is how the
                        // permanent row is told apart from temporary ones.
                        if(result.getLong("date") == null) {
                            main = plugin.ranks.get(result.getString("rank"));
                        } else {
                            Date date;
                            try {
                                // The stored BIGINT is turned back into a Date through its decimal
                                // string, the counterpart of raw() used when writing.
                                date = new Date(String.valueOf(result.getLong("date")));
                            } catch(IllegalArgumentException ex) {
                                plugin.logger.error("Invalid date for player " + uuid + ", removing database entry...");
                                // The broken row is removed by its id so the error is not logged
                                // again on the next load, and the loop moves to the next row.
                                remove("players", id);
                                continue;
                            }
                            // An unknown rank name on a dated row drops only that entry from the
                            // result; the row itself stays in the table.
                            Rank rank = plugin.ranks.get(result.getString("rank"));
                            if(rank == null) {
                                continue;
                            }
                            temp.put(date, rank);
                        }
                    }
                    
                    // Closed only after the loop, because every field of the current row is read
                    // from the still-open result.
                    manager.closeStatement();

                    // Covers both a player without a permanent row and a permanent row whose rank
                    // name is not in the registry; in both cases plugin.ranks.get returned null.
                    if(main == null) {
                        main = plugin.ranks.get(null);
                    }

                    // The result must be set before sync() so that the callback can read it.
                    callback.setResult(new Ranks(main, temp));
                    callback.sync();
                }
            }
        }.async();
    }

    /**
     * The entry's key is the date (null for the main rank) and its value the rank to store. A null
     * value deletes the row of that date instead of writing, and the callback then fires without a
     * result being set.
     */
    @Override
    public void setRank(UUID uuid, Map.Entry<Date, Rank> rank, DataCallback<?> callback) {
        new Main.Task() {
            @Override
            public final void run() {
                synchronized(Main.LOCK) {
                    // A null rank removes the temporary rank of that date.
                    if(rank.getValue() == null) {
                        manager.prepareStatement("DELETE FROM `powerperms_players` WHERE `uuid` = ? AND `date` = ?;");
                        manager.addString(1, uuid.toString());
                        manager.addLong(2, rank.getKey() == null ? null : rank.getKey().raw());
                        plugin.logger.debug("Updated " + manager.update() + " rows");
                        manager.commit();
                        manager.closeStatement();
                        // Returns before the name lookup and the insert, so this branch only
                        // deletes.
                        callback.sync();
                        return;
                    }
                    // The player's current name is stored with each row because the name column is
                    // NOT NULL.
                    String name = getName(uuid);

                    // A NULL date never collides in the unique (uuid, date) key, so the main rank's
                    // row is deleted before it is inserted again.
                    if(rank.getKey() == null) {
                        manager.prepareStatement("DELETE FROM `powerperms_players` WHERE `uuid` = ? AND `date` IS NULL;");
                        manager.addString(1, uuid.toString());
                        plugin.logger.debug("Updated " + manager.update() + " rows");
                    }

                    // Both dialects insert the same four columns; they differ only in how a clash
                    // on the unique (uuid, date) key is handled.
                    boolean isSqlite = manager.dataType == SQLManager.DataType.SQLITE;
                    // On a clash MySQL and MariaDB overwrite name and rank in the existing row, so
                    // one statement covers both insert and update.
                    String mysql = "INSERT INTO `powerperms_players` ( `uuid`, `name`, `rank`, `date` ) VALUES ( ?, ?, ?, ? ) ON DUPLICATE KEY UPDATE `name` = VALUES ( `name` ), `rank` = VALUES ( `rank` );";
                    // On a clash SQLite skips the row and reports 0 changed rows, which triggers
                    // the update below.
                    String sqlite = "INSERT OR IGNORE INTO `powerperms_players` ( `uuid`, `name`, `rank`, `date` ) VALUES ( ?, ?, ?, ? );";
                    manager.prepareStatement(isSqlite ? sqlite : mysql);

                    String temp = rank.getValue().name;

                    manager.addString(1, uuid.toString());
                    manager.addString(2, name);
                    manager.addString(3, temp);
                    Date date = rank.getKey();
                    // For the main rank the date binds as NULL, matching the row shape that
                    // getRanks reads as permanent; a temporary rank binds date.raw().
                    manager.addLong(4, date == null ? null : rank.getKey().raw());

                    // SQLite has no upsert here, so fall back to an update when nothing was inserted
                    int rows;
                    // A main rank reaches this point only after its NULL-dated row was deleted,
                    // and a NULL never clashes in the unique key, so the insert is not ignored.
                    // The fallback is therefore taken only for a temporary date that already has a
                    // row, where plain = matches. On MySQL the upsert already did the work, so
                    // isSqlite keeps the fallback off.
                    if((rows = manager.update()) == 0 && isSqlite) {
                        manager.prepareStatement("UPDATE `powerperms_players` SET `name` = ?, `rank` = ? WHERE `uuid` = ? AND `date` = ?;");
                        manager.addString(1, name);
                        manager.addString(2, temp);
                        manager.addString(3, uuid.toString());
                        manager.addLong(4, date == null ? null : rank.getKey().raw());
                        rows = manager.update();
                    }

                    plugin.logger.debug("Updated " + rows + " rows");
                    // Writes are committed explicitly after each operation; nothing here relies on
                    // autocommit.
                    manager.commit();
                    manager.closeStatement();

                    callback.sync();
                }
            }
        }.async();
    }
                
    /**
     * Replaces all rank rows of a player: one DELETE for the uuid, then a permanent row with a
     * NULL date, then one row per temporary rank. The same prepared INSERT is reused for every
     * temporary entry, and entries with a null rank are skipped.
     */
    @Override
    public void saveRank(UUID uuid, Ranks ranks, DataCallback<?> callback) {
        new Main.Task() {
            @Override
            public final void run() {
                synchronized(Main.LOCK) {

                    // The delete is not committed on its own; the single commit after the inserts
                    // follows all of these statements.
                    manager.prepareStatement("DELETE FROM `powerperms_players` WHERE `uuid` = ?;");
                    manager.addString(1, uuid.toString());
                    plugin.logger.debug("Updated " + manager.update() + " rows");
                    manager.closeStatement();

                    String name = getName(uuid);
                    manager.prepareStatement("INSERT INTO `powerperms_players` ( `uuid`, `name`, `rank`, `date` ) VALUES ( ?, ?, ?, ? );");
                    manager.addString(1, uuid.toString());
                    manager.addString(2, name);
                    manager.addString(3, ranks.getMain().name);
                    // addNull with BIGINT stores the permanent row's date as NULL, the marker
                    // getRanks uses to pick the main rank.
                    manager.addNull(4, Types.BIGINT);

                    plugin.logger.debug("Updated " + manager.update() + " rows");
                    
                    // Only parameters 3 and 4 are rebound per entry; uuid and name stay bound from
                    // the first execution of this statement. Example: temp {d1: vip, d2: null}
                    // adds one row (uuid, name, vip, d1.raw()) and skips d2.
                    ranks.getTemp().forEach((date, rank) -> {
                        if(rank == null) {
                            return;
                        }
                        manager.addString(3, rank.name);
                        manager.addLong(4, date.raw());
                        plugin.logger.debug("Updated " + manager.update() + " rows");
                    });

                    manager.commit();
                    manager.closeStatement();

                    callback.sync();
                }
            }
        }.async();
    }

    /**
     * Loads prefix, suffix and build in turn under the lock, each through loadOptions with its own
     * statement. The filled map is then handed to the callback keyed by OptionType.
     */
    @Override
    public void getOptions(UUID uuid, DataCallback<Map<OptionType<?>, OptionSet<?>>> callback) {
        new Main.Task() {
            @Override
            public final void run() {
                synchronized(Main.LOCK) {

                    Map<OptionType<?>, OptionSet<?>> options = new HashMap<>();
                    // The three types run one after another on the same manager; each loadOptions
                    // closes its statement before the next one prepares.
                    Arrays.asList(OptionType.PREFIX, OptionType.SUFFIX, OptionType.BUILD).forEach((t) -> {
                        loadOptions(uuid, t, options);
                    });
                    callback.setResult(options);
                    callback.sync();
                }
            }
        }.async();
    }
    
    /**
     * Must run while the caller holds Main.LOCK, as getOptions does, because it uses the shared
     * manager directly. The table is powerperms_ plus type.data and the value column is type.name.
     * Rows are grouped by world and then by date before each world becomes an Option.
     */
    private final <T> void loadOptions(UUID uuid, OptionType<T> type, Map<OptionType<?>, OptionSet<?>> optionsMap) {

        Map<String, Option<T>> options = new HashMap<>();
        Map<String, Map<Date, T>> values = new HashMap<>();

        manager.prepareStatement("SELECT * FROM `powerperms_" + type.data + "` WHERE `uuid` = ?;");
        manager.addString(1, uuid.toString());

        SQLResult result = manager.get();
        while(result.next()) {
            String world = result.getString("world");
            // A null here marks the permanent value of that world and is kept as a null Date key.
            Long raw = result.getLong("date");
            Date date;
            if(raw == null) {
                date = null;
            } else {
                try {
                    date = new Date(String.valueOf(raw));
                } catch(IllegalArgumentException ex) {
                    plugin.logger.error("Invalid date " + raw + " for player " + uuid + " and world "
                        + world + " in table powerperms_" + type.data);
                    plugin.logger.error("Removing entry...");
                    // The id is read from the current row before moving on, so only the row with
                    // the bad date is deleted.
                    remove(type.data, result.getInt("id"));
                    continue;
                }
            }
            // The cast is unchecked, so a column type that does not match T goes unnoticed here
            // and fails only where the value is used as T.
            T value = (T) result.getObject(type.name);
            // A NULL world is a valid HashMap key, so values for no particular world are grouped
            // under null like any named world.
            values.computeIfAbsent(world, k -> new HashMap<>())
                    .put(date, value);
        }

        // The entry without a date is the permanent value, the rest are temporary ones
        values.forEach((world, wvalues) -> {
            // Example: rows (w, null, A), (w, d1, B), (w, d2, NULL) give main A and temp {d1: B}.
            // A world without a dateless row gets a null main value.
            T main = wvalues.get(null);
            wvalues.remove(null);
            // A dated row whose value is NULL is a removed temporary value.
            wvalues.values().removeIf(v -> v == null);
            // Each world's Option receives the leftover map of dated non-null values as its
            // temporary values.
            options.put(world, new Option<>(type, world, main, wvalues));
        });

        // Put even when the player has no rows, so every loaded type has an OptionSet in the
        // result, possibly empty.
        optionsMap.put(type, new OptionSet<>(type, options));

        manager.closeStatement();
    }

    /**
     * Writes one value of one option type for one world and date; a null world or date is allowed.
     * It works like setRank: it deletes the row first where a NULL would defeat the unique key,
     * then upserts on MySQL/MariaDB or uses INSERT OR IGNORE plus an UPDATE fallback on SQLite.
     */
    @Override
    public <T> void setOption(UUID uuid, OptionType<T> type, String world, Map.Entry<Date, T> option, DataCallback<?> callback) {
        new Main.Task() {
            @Override
            public final void run() {
                synchronized(Main.LOCK) {

                    // A NULL world or date never collides in the unique (uuid, world, date) key, so
                    // such a row is deleted before it is inserted again.
                    if(world == null || option.getKey() == null) {
                        // is() makes NULL compare equal to NULL. Example: world null and date null
                        // delete exactly the player's global permanent row in that table, which a
                        // plain = would never match.
                        manager.prepareStatement("DELETE FROM `powerperms_" + type.data + "` WHERE `uuid` = ? AND `world`" + is() + "? AND `date`" + is() + "?;");
                        manager.addString(1, uuid.toString());
                        manager.addString(2, world);
                        manager.addLong(3, option.getKey() == null ? null : option.getKey().raw());
                        plugin.logger.debug("Updated " + manager.update() + " rows");
                    }

                    boolean isSqlite = manager.dataType == SQLManager.DataType.SQLITE;
                    // The value column and the table suffix both come from the OptionType, so one
                    // code path serves prefix, suffix and build.
                    String col = "`" + type.name + "`";
                    String mysql = "INSERT INTO `powerperms_" + type.data + "` ( `uuid`, " + col + ", `date`, `world` ) VALUES ( ?, ?, ?, ? ) ON DUPLICATE KEY UPDATE " + col + " = VALUES ( " + col + " );";
                    String sqlite = "INSERT OR IGNORE INTO `powerperms_" + type.data + "` ( `uuid`, " + col + ", `date`, `world` ) VALUES ( ?, ?, ?, ? );";
                    manager.prepareStatement(isSqlite ? sqlite : mysql);

                    manager.addString(1, uuid.toString());
                    // The value is bound through addObject with the type's sqlType, the same way
                    // saveOption writes values.
                    manager.addObject(2, option.getValue(), type.sqlType);
                    manager.addLong(3, option.getKey() == null ? null : option.getKey().raw());
                    manager.addString(4, world);

                    // SQLite has no upsert here, so fall back to an update when nothing was inserted
                    int rows;
                    // When the world or date is null the row was deleted above, and a NULL never
                    // clashes in the unique key, so the insert is not ignored. The fallback is
                    // reached only when both world and date are set, which is why plain = is used
                    // here.
                    if((rows = manager.update()) == 0 && isSqlite) {
                        manager.prepareStatement("UPDATE `powerperms_" + type.data + "` SET " + col + " = ? WHERE `uuid` = ? AND `date` = ? AND `world` = ?;");
                        manager.addObject(1, option.getValue(), type.sqlType);
                        manager.addString(2, uuid.toString());
                        manager.addLong(3, option.getKey() == null ? null : option.getKey().raw());
                        manager.addString(4, world);
                        rows = manager.update();
                    }

                    plugin.logger.debug("Updated " + rows + " rows");
                    manager.commit();
                    manager.closeStatement();
                    
                    callback.sync();
                }
            }
        }.async();
    }

    /**
     * Replaces every row of one player and one world in the option's table. It deletes them,
     * inserts the permanent value with a NULL date, then inserts one row per non-null temporary
     * value, all committed once at the end.
     */
    @Override
    public <T> void saveOption(UUID uuid, Option<T> option, DataCallback<?> callback) {
        new Main.Task() {
            @Override
            public final void run() {
                synchronized(Main.LOCK) {
                    
                    // is() lets a null option.world select the player's rows that have no world.
                    manager.prepareStatement("DELETE FROM `powerperms_" + option.type.data + "` WHERE `uuid` = ? AND `world`" + is() + "?;");
                    manager.addString(1, uuid.toString());
                    manager.addString(2, option.world);
                    plugin.logger.debug("Updated " + manager.update() + " rows");
                    manager.closeStatement();

                    // The INSERT is prepared once and reused: uuid and world stay bound while date
                    // and value are rebound per temporary entry.
                    manager.prepareStatement("INSERT INTO `powerperms_" + option.type.data + "` ( `uuid`, `world`, `date`, `" + option.type.name + "` ) VALUES ( ?, ?, ?, ? );");
                    manager.addString(1, uuid.toString());
                    manager.addString(2, option.world);
                    manager.addNull(3, Types.BIGINT);
                    // The permanent value may be null, in which case a NULL value row is still
                    // written and loadOptions reads it back as a null main.
                    manager.addObject(4, option.getMain(), option.type.sqlType);
                    plugin.logger.debug("Updated " + manager.update() + " rows");

                    option.getTemp().forEach((date, value) -> {

                        // Null temporary values are skipped here; loadOptions would drop them
                        // anyway.
                        if(value != null) {
                            manager.addLong(3, date.raw());
                            manager.addObject(4, value, option.type.sqlType);
                            plugin.logger.debug("Updated " + manager.update() + " rows");
                        }

                    });

                    manager.commit();
                    manager.closeStatement();

                    callback.sync();
                }
            }
        }.async();
    }
    
    /**
     * Deletes one row by id from powerperms_ plus the given suffix ("players" or an option type's
     * data) and commits at once. It uses the shared manager, so callers run it inside a task that
     * already holds the lock.
     */
    private final void remove(String table, int id) {
        manager.prepareStatement("DELETE FROM `powerperms_" + table + "` WHERE `id` = ?;");
        manager.addInt(1, id);
        plugin.logger.debug("Updated " + manager.update() + " rows");
        manager.commit();
        manager.closeStatement();
    }

    /**
     * Returns the permission strings stored for one world, or for the worldless entries when world
     * is null. A player with no rows gets an empty list rather than no result.
     */
    @Override
    public void getPermissions(UUID uuid, String world, DataCallback<List<String>> callback) {
        new Main.Task() {
            @Override
            public void run() {
                manager.prepareStatement("SELECT `permission` FROM `powerperms_permissions` WHERE `uuid` = ? AND `world`" + is() + "?;");
                manager.addString(1, uuid.toString());
                // A null world is bound as a typed VARCHAR NULL so that is() can match rows stored
                // without a world.
                if(world != null) {
                    manager.addString(2, world);
                } else {
                    manager.addNull(2, Types.VARCHAR);
                }
                SQLResult result = manager.get();
                List<String> permissions = new ArrayList<>();
                while(result.next()) {
                    permissions.add(result.getString("permission"));
                }
                // The list is complete before call(), so the callback never reads from the open
                // result; the statement is closed afterwards.
                callback.setResult(permissions);
                callback.call();
                manager.closeStatement();
            }
        }.async();
    }

    /**
     * Groups all of a player's permissions by world. When there are no rows the callback is called
     * without a result being set, so its result stays unset. Example: rows (p1, null), (p2, w),
     * (p3, null) give {null: [p1, p3], w: [p2]}.
     */
    @Override
    public void getPermissions(UUID uuid, DataCallback<Map<String, List<String>>> callback) {
        new Main.Task() {
            @Override
            public void run() {
                manager.prepareStatement("SELECT `permission`, `world` FROM `powerperms_permissions` WHERE `uuid` = ?;");
                manager.addString(1, uuid.toString());
                SQLResult result = manager.get();
                // The first next() both tests for emptiness and positions on the first row, which
                // is why a do-while follows.
                if(!result.next()) {
                    manager.closeStatement();
                    callback.call();
                    return;
                }
                Map<String, List<String>> permissions = new HashMap<>();
                do {
                    // The list for a world is created the first time that world appears; null
                    // worlds share one list under the null key.
                    if(!permissions.containsKey(result.getString("world"))) {
                        permissions.put(result.getString("world"), new ArrayList<>());
                    }
                    permissions.get(result.getString("world")).add(result.getString("permission"));
                } while(result.next());
                callback.setResult(permissions);
                callback.call();
                manager.closeStatement();
            }
        }.async();
    }

    /**
     * Replaces the permission list of one world, or of the worldless entries when world is null:
     * it deletes and commits first, then inserts each entry. An empty list therefore clears the
     * world. The null check runs inside the queued task, not in the calling method.
     */
    @Override
    public void setPermissions(UUID uuid, String world, List<String> permissions, DataCallback<?> callback) throws IllegalArgumentException {
        new Main.Task() {
            @Override
            public void run() {

                if(permissions == null) {
                    throw new IllegalArgumentException("Permissions list cannot be null");
                }

                manager.prepareStatement("DELETE FROM `powerperms_permissions` WHERE `uuid` = ? AND `world`" + is() + "?;");
                manager.addString(1, uuid.toString());
                if(world != null) {
                    manager.addString(2, world);
                } else {
                    manager.addNull(2, Types.VARCHAR);
                }
                plugin.logger.debug("Updated " + manager.update() + " rows");
                manager.commit();
                manager.closeStatement();

                // The delete is already committed, so returning here leaves the world with no
                // permissions.
                if(permissions.isEmpty()) {
                    callback.call();
                    return;
                }

                manager.prepareStatement("INSERT INTO `powerperms_permissions` ( `uuid`, `world`, `permission` ) VALUES ( ?, ?, ? );");
                manager.addString(1, uuid.toString());
                if(world != null) {
                    manager.addString(2, world);
                } else {
                    manager.addNull(2, Types.VARCHAR);
                }
                // One prepared INSERT serves the whole list; uuid and world stay bound and only
                // the permission is rebound per entry.
                for(String permission : permissions) {
                    manager.addString(3, permission);
                    plugin.logger.debug("Updated " + manager.update() + " rows");
                }
                manager.commit();
                manager.closeStatement();
                callback.call();
            }
        }.async();
    }

    /**
     * Replaces all of a player's permissions across every world with the given map. Every existing
     * row is deleted and committed first, then each non-empty list is inserted under its world
     * key. An empty map clears the player completely.
     */
    @Override
    public void setPermissions(UUID uuid, Map<String, List<String>> permissions, DataCallback<?> callback) throws IllegalArgumentException {
        new Main.Task() {
            @Override
            public void run() {

                if(permissions == null) {
                    throw new IllegalArgumentException("Permissions map cannot be null!");
                }

                manager.prepareStatement("DELETE FROM `powerperms_permissions` WHERE `uuid` = ?;");
                manager.addString(1, uuid.toString());
                plugin.logger.debug("Updated " + manager.update() + " rows");
                manager.commit();
                manager.closeStatement();

                if(permissions.isEmpty()) {
                    callback.call();
                    return;
                }

                manager.prepareStatement("INSERT INTO `powerperms_permissions` ( `uuid`, `world`, `permission` ) VALUES ( ?, ?, ? );");
                manager.addString(1, uuid.toString());
                // World and permission are rebound inside the loops while uuid stays bound once
                // for every row of this single INSERT.
                for(Map.Entry<String, List<String>> entry : permissions.entrySet()) {
                    // An empty list adds nothing for that world, and its old rows were already
                    // deleted above.
                    if(entry.getValue().isEmpty()) {
                        continue;
                    }
                    manager.addString(2, entry.getKey());
                    for(String permission : entry.getValue()) {
                        manager.addString(3, permission);
                        plugin.logger.debug("Updated " + manager.update() + " rows");
                    }
                }
                manager.commit();
                manager.closeStatement();
                callback.call();
            }
        }.async();
    }

    /**
     * Adds one permission only if the same uuid, world and permission is not already stored,
     * checked by a SELECT. The callback is called in both cases without a result.
     */
    @Override
    public void addPermission(UUID uuid, String world, String permission, DataCallback<?> callback) throws IllegalArgumentException {
        new Main.Task() {
            @Override
            public void run() {
                if(permission == null) {
                    throw new IllegalArgumentException("Permission cannot be null");
                }
                // is() lets a null world match rows stored without a world.
                manager.prepareStatement("SELECT `uuid` FROM `powerperms_permissions` WHERE `uuid` = ? AND `world`" + is() + "? AND `permission` = ?;");
                manager.addString(1, uuid.toString());
                if(world != null) {
                    manager.addString(2, world);
                } else {
                    manager.addNull(2, Types.VARCHAR);
                }
                manager.addString(3, permission);
                SQLResult result = manager.get();
                // A result positioned before a first row means at least one matching row exists,
                // so nothing is inserted.
                if(result.isBeforeFirst()) {
                    manager.closeStatement();
                    callback.call();
                    return;
                }
                manager.prepareStatement("INSERT INTO `powerperms_permissions` ( `uuid`, `world`, `permission` ) VALUES ( ?, ?, ? );");
                manager.addString(1, uuid.toString());
                if(world != null) {
                    manager.addString(2, world);
                } else {
                    manager.addNull(2, Types.VARCHAR);
                }
                manager.addString(3, permission);
                plugin.logger.debug("Updated " + manager.update() + " rows");
                manager.commit();
                manager.closeStatement();
                callback.call();
            }
        }.async();
    }

    /**
     * Deletes one permission and reports through the callback whether any row was removed.
     */
    @Override
    public void removePermission(UUID uuid, String world, String permission, DataCallback<Boolean> callback) {
        new Main.Task() {
            @Override
            public void run() {
                manager.prepareStatement("DELETE FROM `powerperms_permissions` WHERE `uuid` = ? AND `world`" + is() + "? AND `permission` = ?;");
                manager.addString(1, uuid.toString());
                if(world != null) {
                    manager.addString(2, world);
                } else {
                    manager.addNull(2, Types.VARCHAR);
                }
                manager.addString(3, permission);
                int rows;
                plugin.logger.debug("Updated " + (rows = manager.update()) + " rows");
                // true when at least one row matched; 0 rows, for a permission that was never
                // stored, gives false.
                callback.setResult(rows != 0);
                manager.commit();
                manager.closeStatement();
                callback.call();
            }
        }.async();
    }

    /**
     * Removes a player from all five tables. Each table's delete is committed on its own before
     * the next table is touched, and the callback is called after the last one.
     */
    @Override
    public void delete(UUID uuid, DataCallback<?> callback) {
        new Main.Task() {
            @Override
            public void run() {
                for(String table : new String[] {"powerperms_players", "powerperms_prefixes", "powerperms_suffixes", "powerperms_build", "powerperms_permissions"}) {
                    manager.prepareStatement("DELETE FROM `" + table + "` WHERE `uuid` = ?;");
                    manager.addString(1, uuid.toString());
                    plugin.logger.debug("Updated " + manager.update() + " rows");
                    manager.commit();
                    manager.closeStatement();
                }
                callback.call();
            }
        }.async();
    }

    /**
     * Runs directly on the calling thread without a task or Main.LOCK. It inserts a permanent row
     * with the configured default rank only when the player has no row yet. The date column is
     * left out, so it becomes NULL and getRanks reads the row as the main rank.
     */
    protected void addPlayerData(UUID uuid) {
        manager.prepareStatement("SELECT `rank` FROM `powerperms_players` WHERE `uuid` = ?");
        manager.addString(1, uuid.toString());
        SQLResult result = manager.get();
        // Any existing row, permanent or temporary, counts as present, so nothing is inserted.
        if(result.next()) {
            manager.closeStatement();
            return;
        }
        manager.closeStatement();
        manager.prepareStatement("INSERT INTO `powerperms_players` ( `uuid`, `name`, `rank` ) VALUES ( ?, ?, ? );");
        String name = getName(uuid);
        // The rank name comes from the "default" key of config.yml and is stored as given.
        String defaultRank = plugin.getConfig("config.yml").getString("default");
        manager.addString(1, uuid.toString());
        manager.addString(2, name);
        manager.addString(3, defaultRank);
        plugin.logger.debug("Updated " + manager.update() + " rows");
        manager.commit();
        manager.closeStatement();
    }
    
    /**
     * Looks up the name the server knows for this uuid, used to fill the NOT NULL name column of
     * the players table.
     */
    private final String getName(UUID uuid) {
        return Main.getPlugin(Main.class).getServer().getOfflinePlayer(uuid).getName();
    }

    /**
     * Connects to MySQL and returns a ready SQL manager. On SQLException it logs the error and
     * help text, disables the plugin and returns null, so the caller has to handle null.
     */
    public static final SQL MySQL(TaigaPlugin plugin, String host, int port, String username, String password,
        String database) {
        try {
            SQL dataManager = new SQL(SQLManager.connectMySQL(plugin, host, port, username, password, database));
            plugin.logger.info("Connected to MySQL successfully.");
            return dataManager;
        } catch(SQLException e) {
            plugin.logger.error("Couldn't connect to MySQL", e);
            plugin.logger.error("Please check your settings in config.yml and check if the database is still up.");
            plugin.logger.error("If you still can't get a connection, visit the following page for more information or support:");
            plugin.logger.error("https://www.spigotmc.org/resources/22812/");
            plugin.logger.error("---");
            plugin.logger.error("No data manager initialised, disabling plugin...");
            plugin.getServer().getPluginManager().disablePlugin(plugin);
            return null;
        }
    }

    /**
     * Same as the MySQL factory, but opens the SQLite database at the given path.
     */
    public static final SQL SQLite(TaigaPlugin plugin, String path) {
        try {
            SQL dataManager = new SQL(SQLManager.connectSQLite(plugin, path));
            plugin.logger.info("Connected to SQLite successfully.");
            return dataManager;
        } catch(SQLException e) {
            plugin.logger.error("Couldn't connect to SQLite", e);
            plugin.logger.error("Please check your settings in config.yml and check for eventual file restrictions.");
            plugin.logger.error("If you still can't get a connection, visit the following page for more information or support:");
            plugin.logger.error("https://www.spigotmc.org/resources/22812/");
            plugin.logger.error("---");
            plugin.logger.error("No data manager initialised, disabling plugin...");
            plugin.getServer().getPluginManager().disablePlugin(plugin);
            return null;
        }
    }

    /**
     * Same as the MySQL factory, but connects to MariaDB.
     */
    public static final SQL MariaDB(TaigaPlugin plugin, String host, int port, String username, String password,
        String database) {
        try {
            SQL dataManager = new SQL(SQLManager.connectMariaDB(plugin, host, port, username, password, database));
            plugin.logger.info("Connected to MariaDB successfully.");
            return dataManager;
        } catch(SQLException e) {
            plugin.logger.error("Couldn't connect to MariaDB", e);
            plugin.logger.error("Please check your settings in config.yml and check if the database is still up.");
            plugin.logger.error("If you still can't get a connection, visit the following page for more information or support:");
            plugin.logger.error("https://www.spigotmc.org/resources/22812/");
            plugin.logger.error("---");
            plugin.logger.error("No data manager initialised, disabling plugin...");
            plugin.getServer().getPluginManager().disablePlugin(plugin);
            return null;
        }
    }

    /**
     * Holds the schema setup, which the SQL constructor calls once.
     */
    private static final class Structure {

        /**
         * Runs the steps in order. It creates the current tables if absent, makes option and world
         * columns nullable and adds temp_* columns, moves option columns out of the players table,
         * and turns temp_* values into dated rows. Last, it ensures the permission unique key.
         * Each step first checks metadata, so tables created fresh here already pass the checks
         * and are left alone.
         */
        private static final void set(SQLManager manager) {

            boolean sqlite = manager.dataType == SQLManager.DataType.SQLITE;

            // AUTO_INCREMENT is added only for MySQL/MariaDB; in SQLite an INTEGER primary key is
            // assigned automatically.
            manager.fastExecute("CREATE TABLE IF NOT EXISTS `powerperms_players` ( `id` INTEGER NOT NULL" + (sqlite ? "," : " AUTO_INCREMENT,")
                    + " `uuid` VARCHAR ( 64 ) NOT NULL, `name` VARCHAR ( 32 ) NOT NULL, `rank` VARCHAR ( 32 ) NOT NULL, `date` BIGINT NULL, CONSTRAINT `uuid_date` UNIQUE ( `uuid`, `date` ), PRIMARY KEY ( id ) );");
            // The unique key over uuid, world and permission lets a player hold one permission
            // once per world.
            manager.fastExecute("CREATE TABLE IF NOT EXISTS `powerperms_permissions` ( `id` INTEGER NOT NULL" + (sqlite ? "," : " AUTO_INCREMENT,")
                    + " `uuid` VARCHAR ( 64 ) NOT NULL, `permission` VARCHAR ( 64 ) NOT NULL, `world` VARCHAR ( 32 ) NULL, CONSTRAINT `uuid_world_permission` UNIQUE ( `uuid`, `world`, `permission` ), PRIMARY KEY ( id ) );");
            // Option tables share one shape: a nullable value column named like the option, a
            // nullable date and a nullable world, unique per (uuid, world, date).
            manager.fastExecute("CREATE TABLE IF NOT EXISTS `powerperms_prefixes` ( `id` INTEGER NOT NULL" + (sqlite ? "," : " AUTO_INCREMENT,")
                    + " `uuid` VARCHAR ( 64 ) NOT NULL, `prefix` VARCHAR ( 32 ) NULL, `date` BIGINT NULL, `world` VARCHAR ( 32 ) NULL, CONSTRAINT `uuid_world_date` UNIQUE ( `uuid`, `world`, `date` ), PRIMARY KEY ( id ) );");
            manager.fastExecute("CREATE TABLE IF NOT EXISTS `powerperms_suffixes` ( `id` INTEGER NOT NULL" + (sqlite ? "," : " AUTO_INCREMENT,")
                    + " `uuid` VARCHAR ( 64 ) NOT NULL, `suffix` VARCHAR ( 32 ) NULL, `date` BIGINT NULL, `world` VARCHAR ( 32 ) NULL, CONSTRAINT `uuid_world_date` UNIQUE ( `uuid`, `world`, `date` ), PRIMARY KEY ( id ) );");
            // The build table stores its value as BOOLEAN, unlike the VARCHAR prefix and suffix
            // tables.
            manager.fastExecute("CREATE TABLE IF NOT EXISTS `powerperms_build` ( `id` INTEGER NOT NULL" + (sqlite ? "," : " AUTO_INCREMENT,")
                    + " `uuid` VARCHAR ( 64 ) NOT NULL, `build` BOOLEAN NULL, `date` BIGINT NULL, `world` VARCHAR ( 32 ) NULL, CONSTRAINT `uuid_world_date` UNIQUE ( `uuid`, `world`, `date` ), PRIMARY KEY ( id ) );");

            // Older layouts: option and world columns must become nullable, temp columns are added

            SQLMetaData metaData = manager.getMetaData();
            // Each lookup yields a metadata row for one column; next() must be called before
            // NULLABLE can be read from it.
            SQLResult prefixCol = metaData.getColumns("powerperms_prefixes", "prefix");
            SQLResult suffixCol = metaData.getColumns("powerperms_suffixes", "suffix");
            SQLResult buildCol = metaData.getColumns("powerperms_build", "build");
            SQLResult prefixWorldCol = metaData.getColumns("powerperms_prefixes", "world");
            SQLResult suffixWorldCol = metaData.getColumns("powerperms_suffixes", "world");
            SQLResult buildWorldCol = metaData.getColumns("powerperms_build", "world");
            prefixCol.next();
            suffixCol.next();
            buildCol.next();
            prefixWorldCol.next();
            suffixWorldCol.next();
            buildWorldCol.next();
            // Any NULLABLE value other than columnNullable counts as an old NOT NULL layout.
            boolean prefix = prefixCol.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
            boolean suffix = suffixCol.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
            boolean build = buildCol.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
            boolean prefixWorld = prefixWorldCol.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
            boolean suffixWorld = suffixWorldCol.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
            boolean buildWorld = buildWorldCol.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
            // A temp_* column can only exist in a layout from before dated rows; the rebuild below
            // relies on knowing whether it is there.
            boolean prefixTemp = metaData.hasColumn("powerperms_prefixes", "temp_prefix");
            boolean suffixTemp = metaData.hasColumn("powerperms_suffixes", "temp_suffix");
            boolean buildTemp = metaData.hasColumn("powerperms_build", "temp_build");

            // Any one option or world column that is not nullable triggers the whole migration
            // branch for this dialect.
            if(!prefix || !prefixWorld || !suffix || !suffixWorld || !build || !buildWorld) {

                if(!sqlite) {

                    // Template whose single x is the table name. Example: !prefix gives "ALTER
                    // TABLE `powerperms_prefixes` MODIFY `prefix` VARCHAR ( 32 ) NULL;", with
                    // world swapped for the value column.
                    String query = "ALTER TABLE `powerperms_x` MODIFY `world` VARCHAR ( 32 ) NULL;";
                    // Template with x1 for the table and x2 for the column. Example:
                    // prefixes/prefix gives "ALTER TABLE `powerperms_prefixes` ADD `temp_prefix`
                    // VARCHAR ( 64 ) NULL;".
                    String temp = "ALTER TABLE `powerperms_x1` ADD `temp_x2` VARCHAR ( 64 ) NULL;";

                    if(!prefix) {
                        manager.fastExecute(query.replace("x", "prefixes").replace("world", "prefix"));
                    }

                    if(!suffix) {
                        manager.fastExecute(query.replace("x", "suffixes").replace("world", "suffix"));
                    }

                    if(!build) {
                        // The type is swapped as well, giving "ALTER TABLE `powerperms_build`
                        // MODIFY `build` BOOLEAN NULL;".
                        manager.fastExecute(query.replace("x", "build").replace("world", "build").replace("VARCHAR ( 32 )", "BOOLEAN"));
                    }

                    if(!prefixWorld) {
                        manager.fastExecute(query.replace("x", "prefixes"));
                    }

                    if(!suffixWorld) {
                        manager.fastExecute(query.replace("x", "suffixes"));
                    }

                    if(!buildWorld) {
                        manager.fastExecute(query.replace("x", "build"));
                    }

                    if(!prefixTemp) {
                        manager.fastExecute(temp.replace("x1", "prefixes").replace("x2", "prefix"));
                    }

                    if(!suffixTemp) {
                        manager.fastExecute(temp.replace("x1", "suffixes").replace("x2", "suffix"));
                    }

                    if(!buildTemp) {
                        // replaceAll turns both x1 and x2 into build, and the length is cut to 32,
                        // giving "ALTER TABLE `powerperms_build` ADD `temp_build` VARCHAR ( 32 )
                        // NULL;".
                        manager.fastExecute(temp.replaceAll("x(1|2)", "build").replace("64", "32"));
                    }

                } else {

                    // SQLite cannot modify columns, so the tables are rebuilt through a temp copy
                    String[] queries = new String[] {
                        "CREATE TABLE `powerperms_x1_temp` ( `id` INTEGER NOT NULL" + (sqlite ? "," : " AUTO_INCREMENT,")
                                + " `uuid` VARCHAR ( 64 ) NOT NULL, `x2` x3 NULL, `temp_x2` VARCHAR ( 32 ) NULL,"
                                + " `world` VARCHAR ( 64 ) NULL, PRIMARY KEY ( id ) );",
                        "INSERT INTO `powerperms_x1_temp` SELECT x4 FROM `powerperms_x1`;",
                        "DROP TABLE `powerperms_x1`;",
                        "CREATE TABLE `powerperms_x1` ( `id` INTEGER NOT NULL" + (sqlite ? "," : " AUTO_INCREMENT,")
                                + " `uuid` VARCHAR ( 64 ) NOT NULL, `x2` x3 NULL, `temp_x2` VARCHAR ( 32 ) NULL,"
                                + " `world` VARCHAR ( 64 ) NULL, PRIMARY KEY ( id ) );",
                        "INSERT INTO `powerperms_x1` SELECT * FROM `powerperms_x1_temp`",
                        "DROP TABLE `powerperms_x1_temp`",
                    };

                    // x1 is the table, x2 the value column, x3 its type and x4 the copy's select
                    // list. Without a temp column the list supplies NULL in its place, so the
                    // five-column copy lines up. The final replace widens every 32 in the
                    // statement to 64. The rebuilt table always has a temp_* column, so the
                    // conversion step below rewrites it again with date and unique key.
                    if(!prefix || !prefixWorld || !prefixTemp) {
                        for(String query : queries) {
                            manager.fastExecute(query
                                    .replace("x1", "prefixes").replace("x2", "prefix")
                                    .replace("x3", "VARCHAR ( 64 )").replace("x4", prefixTemp ? "*" : "`id`, `uuid`, `prefix`, NULL, `world`")
                                    .replace("32", "64"));
                        }
                    }

                    if(!suffix || !suffixWorld || !suffixTemp) {
                        for(String query : queries) {
                            manager.fastExecute(query
                                    .replace("x1", "suffixes").replace("x2", "suffix")
                                    .replace("x3", "VARCHAR ( 64 )").replace("x4", suffixTemp ? "*" : "`id`, `uuid`, `suffix`, NULL, `world`")
                                    .replace("32", "64"));
                        }
                    }

                    // The build tables keep BOOLEAN as their value type and skip the 32 to 64
                    // widening applied to prefixes and suffixes.
                    if(!build || !buildWorld || !buildTemp) {
                        for(String query : queries) {
                            manager.fastExecute(query
                                    .replaceAll("x(1|2)", "build")
                                    .replace("x3", "BOOLEAN").replace("x4", buildTemp ? "*" : "`id`, `uuid`, `build`, NULL, `world`"));
                        }
                    }
                }

            }

            // Move prefix, suffix and build columns out of the players table

            boolean playersPrefix = metaData.hasColumn("powerperms_players", "prefix");
            boolean playersSuffix = metaData.hasColumn("powerperms_players", "suffix");
            boolean playersBuild = metaData.hasColumn("powerperms_players", "build");
            boolean playersTempRank = metaData.hasColumn("powerperms_players", "temp_rank");

            // Runs only for layouts where option values were still columns of the players table.
            if(playersPrefix || playersSuffix || playersBuild) {

                if(!sqlite) {

                    // Copies each player's value into the option table with no world or date, so
                    // it becomes that player's worldless permanent value. Example: prefix gives
                    // "INSERT INTO `powerperms_prefixes` (`uuid`, `prefix`) SELECT `uuid`,
                    // `prefix` FROM `powerperms_players`;".
                    String query = "INSERT INTO `powerperms_x1` (`uuid`, `x2`) SELECT `uuid`, `x2` FROM `powerperms_players`;";
                    String alter = "ALTER TABLE `powerperms_players` DROP COLUMN `x`;";

                    // Each column is copied before it is dropped, because the INSERT reads from
                    // the players table.
                    if(playersPrefix) {
                        manager.fastExecute(query.replace("x1", "prefixes").replace("x2", "prefix"));
                        manager.fastExecute(alter.replace("x", "prefix"));
                    }

                    if(playersSuffix) {
                        manager.fastExecute(query.replace("x1", "suffixes").replace("x2", "suffix"));
                        manager.fastExecute(alter.replace("x", "suffix"));
                    }

                    if(playersBuild) {
                        manager.fastExecute(query.replaceAll("x(1|2)", "build"));
                        manager.fastExecute(alter.replace("x", "build"));
                    }

                    // Added so that the temp_* conversion below finds temp_rank and gives the
                    // players table its id, date and unique key.
                    if(!playersTempRank) {
                        manager.fastExecute("ALTER TABLE `powerperms_players` ADD `temp_rank` VARCHAR ( 64 ) NULL;");
                    }

                } else {

                    // SQLite cannot drop columns here, so the kept columns go to a temporary
                    // table, with NULL for temp_rank when it is missing. The players table is then
                    // recreated with temp_rank and filled back.
                    manager.fastExecute("CREATE TABLE `powerperms_players_temp` ( `uuid` VARCHAR ( 64 ) NOT NULL,"
                            + " `name` VARCHAR ( 32 ) NOT NULL, `rank` VARCHAR ( 32 ) NOT NULL, `temp_rank` VARCHAR ( 64 ) NULL,"
                            + " PRIMARY KEY ( uuid ) );");
                    manager.fastUpdate("INSERT INTO `powerperms_players_temp` SELECT `uuid`, `name`, `rank`, "
                            + (playersTempRank ? "`temp_rank`" : "NULL") + " FROM `powerperms_players`");

                    // The option values are copied out of the old players table before it is
                    // dropped below.
                    String query = "INSERT INTO `powerperms_x1` (`uuid`, `x2`) SELECT `uuid`, `x2` FROm `powerperms_players`;";

                    if(playersPrefix) {
                        manager.fastUpdate(query.replace("x1", "prefixes").replace("x2", "prefix"));
                    }

                    if(playersSuffix) {
                        manager.fastUpdate(query.replace("x1", "suffixes").replace("x2", "suffix"));
                    }

                    if(playersBuild) {
                        manager.fastUpdate(query.replaceAll("x(1|2)", "build"));
                    }

                    // Dropping is safe only after every option column has been copied, since the
                    // new table no longer has them.
                    manager.fastExecute("DROP TABLE `powerperms_players`;");
                    manager.fastExecute("CREATE TABLE `powerperms_players` ( `uuid` VARCHAR ( 64 ) NOT NULL,"
                            + " `name` VARCHAR ( 32 ) NOT NULL, `rank` VARCHAR ( 32 ) NOT NULL, `temp_rank` VARCHAR ( 64 ) NULL,"
                            + " PRIMARY KEY ( uuid ) );");
                    manager.fastUpdate("INSERT INTO `powerperms_players` SELECT * FROM `powerperms_players_temp`;");
                    manager.fastExecute("DROP TABLE `powerperms_players_temp`;");
                }

            }

            // Turn temp_* columns into dated rows

            boolean rankTempColumn = metaData.hasColumn("powerperms_players", "temp_rank");
            boolean prefixTempColumn = metaData.hasColumn("powerperms_prefixes", "temp_prefix");
            boolean suffixTempColumn = metaData.hasColumn("powerperms_suffixes", "temp_suffix");
            boolean buildTempColumn = metaData.hasColumn("powerperms_build", "temp_build");

            if(rankTempColumn || prefixTempColumn || suffixTempColumn || buildTempColumn) {
                if(!sqlite) {
                    if(rankTempColumn) {
                        // The rank flag also replaces the players table's uuid primary key with an
                        // id column and keys temporary rows by uuid and date only.
                        tempOptions(manager, "rank", "players", true);
                    }
                    if(prefixTempColumn) {
                        tempOptions(manager, "prefix", "prefixes", false);
                    }
                    if(suffixTempColumn) {
                        tempOptions(manager, "suffix", "suffixes", false);
                    }
                    if(buildTempColumn) {
                        tempOptions(manager, "build", "build", false);
                    }
                } else {
                    if(rankTempColumn) {
                        tempOptionsSqlite(manager, "rank", "players", true, false);
                    }
                    if(prefixTempColumn) {
                        tempOptionsSqlite(manager, "prefix", "prefixes", false, false);
                    }
                    if(suffixTempColumn) {
                        tempOptionsSqlite(manager, "suffix", "suffixes", false, false);
                    }
                    if(buildTempColumn) {
                        // The last flag gives the rebuilt build table a BOOLEAN value column
                        // instead of VARCHAR.
                        tempOptionsSqlite(manager, "build", "build", false, true);
                    }
                }
            }
            
            // Make sure the unique permission constraint exists
            
            if(manager.dataType == SQLManager.DataType.MYSQL) {
                SQLResult constraints = metaData.getConstraints("powerperms_permissions", true);
                while(constraints.next()) {
                    if(constraints.getString("index_name").equals("uuid_world_permission")) {
                        // This is the last step of set(), so returning skips only the ALTER that
                        // would add the key again.
                        return;
                    }
                }
                manager.fastExecute("ALTER TABLE `powerperms_permissions` ADD CONSTRAINT `uuid_world_permission` UNIQUE ( `uuid`, `world`, `permission` );");
            } else {
                manager.fastExecute("CREATE UNIQUE INDEX IF NOT EXISTS `uuid_world_permission` ON `powerperms_permissions` ( `uuid`, `world`, `permission` );");
            }
        }
    }

    /**
     * MySQL/MariaDB conversion of one temp_* column into dated rows. The first 14 characters of
     * the temp value become the date and the text from position 16 becomes the value, since SQL
     * SUBSTRING counts from 1. The original row keeps its permanent value with a NULL date, and
     * the temp column is dropped.
     */
    private static final void tempOptions(SQLManager manager, String column, String table, boolean rank) {
        // The players table needs one extra statement at index 0, so i starts at 1 and the four
        // shared statements follow it.
        String[] queries = new String[rank ? 5 : 4];
        int i = rank ? 1 : 0;
        // Copied rows need the players table's NOT NULL name, or the world of an option row.
        String col = rank ? "`name`" : "`world`";
        if(rank) {
            // Replaces the uuid primary key of players with an auto-increment id, so a player can
            // hold several rows, one per date.
            queries[0] = "ALTER TABLE `powerperms_players` DROP PRIMARY KEY, ADD `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY FIRST;";
        }
        queries[i++] = "ALTER TABLE `powerperms_" + table + "` ADD `date` BIGINT NULL AFTER `" + column + "`;";
        // Example: temp value D + one separator + V, with D 14 characters long, adds a row (uuid,
        // V, name or world, D); rows with a NULL temp value add nothing.
        queries[i++] = "INSERT INTO `powerperms_" + table + "` ( `uuid`, `" + column + "`, " + col + ", `date` )"
                + " SELECT `uuid`, SUBSTRING(`temp_" + column + "`, 16), " + col + ", SUBSTRING(`temp_" + column + "`, 1, 14)"
                + " FROM `powerperms_" + table + "` WHERE `temp_" + column + "` IS NOT NULL;";
        queries[i++] = "ALTER TABLE `powerperms_" + table + "` DROP COLUMN `temp_" + column + "`;";
        // Added last, after the copies, so the new key is (uuid, date) for players and (uuid,
        // world, date) for option tables.
        queries[i++] = "ALTER TABLE `powerperms_" + table + "` ADD CONSTRAINT `uuid_" + (rank ? "date" : "world_date") + "`"
                + " UNIQUE ( `uuid`, " + (rank ? "" : "`world`, ") + "`date` );";
        for(String query : queries) {
            manager.fastExecute(query);
        }
    }

    /**
     * SQLite counterpart of tempOptions, which rebuilds the table because SQLite cannot alter it
     * in place. It creates a _temp table with id, uuid, optional name, value, date and optional
     * world, copies the existing rows, and adds one dated row per temp value. It then recreates
     * the table with the unique key and copies everything back.
     */
    private static final void tempOptionsSqlite(SQLManager manager, String column, String table, boolean rank, boolean build) {
        String col = rank ? "`name`" : "`world`";
        // Option rows keep their id in the first copy; players rows get new ids, which the INTEGER
        // primary key assigns when id is omitted.
        String[] queries = new String[] {

            "CREATE TABLE `powerperms_" + table + "_temp` ( `id` INTEGER NOT NULL, `uuid` VARCHAR ( 64 ) NOT NULL," + (rank ? " `name` VARCHAR ( 32 ) NOT NULL," : "")
                    + " `" + column + "` " + (build ? "BOOLEAN" : "VARCHAR ( 32 )") + " NULL, `date` BIGINT NULL,"
                    + (rank ? "" : " `world` VARCHAR ( 32 ) NULL,") + " PRIMARY KEY ( id ) );"
            ,
            "INSERT INTO `powerperms_" + table + "_temp` ( " + (rank ? "" : "`id`, ") + "`uuid`, `" + column + "`, " + col + ")"
                    + " SELECT " + (rank ? "" : "`id`, ") + "`uuid`, `" + column + "`, " + col
                    + " FROM `powerperms_" + table + "`;",
            "INSERT INTO `powerperms_" + table + "_temp` ( `uuid`, `" + column + "`, `date`, " + col + ")"
                    + " SELECT `uuid`, substr(`temp_" + column + "`, 16), substr(`temp_" + column + "`, 1, 14), " + col
                    + " FROM `powerperms_" + table + "` WHERE `temp_" + column + "` IS NOT NULL;",
            "DROP TABLE `powerperms_" + table + "`;",
            "CREATE TABLE `powerperms_" + table + "` ( `id` INTEGER NOT NULL, `uuid` VARCHAR ( 64 ) NOT NULL," + (rank ? " `name` VARCHAR ( 32 ) NOT NULL," : "")
                    + " `" + column + "` " + (build ? "BOOLEAN" : "VARCHAR ( 32 )") + " NULL, `date` BIGINT NULL,"
                    + (rank ? "" : " `world` VARCHAR ( 32 ) NULL,") + (rank
                            ? " CONSTRAINT `uuid_date` UNIQUE ( `uuid`, `date` ),"
                            : " CONSTRAINT `uuid_world_date` UNIQUE ( `uuid`, `world`, `date` ),") + " PRIMARY KEY ( id ) );"
            ,
            "INSERT INTO `powerperms_" + table + "` SELECT * FROM `powerperms_" + table + "_temp`;",
            "DROP TABLE `powerperms_" + table + "_temp`;"
        };
        // The order matters: the temp copy must finish before the source table is dropped, and the
        // final copy relies on both tables being built from the same column list, which makes
        // SELECT * line up.
        for(String query : queries) {
            manager.fastExecute(query);
        }
    }

}
