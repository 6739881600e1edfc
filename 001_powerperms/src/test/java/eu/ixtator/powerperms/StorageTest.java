/*
 * Runs the same store, load, remove and transfer script against flatfile and Redis storage. jobs
 * sets every kind of value with SET, checks a backend-specific text dump for the VALUES fragments,
 * restarts, checks the answers of the rejoined player, removes everything (temporary entries by
 * the expiry read from listings), then stores for a player who never joined and copies and moves
 * that data. Each backend supplies its dump function; the Redis tests also look at raw keys, clean
 * only their own players' keys, seed unparsable dates, and check that a Redis connection failure
 * disables the plugin.
 */
package eu.ixtator.powerperms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_0_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import redis.clients.jedis.Jedis;

/** Flatfile and Redis: what the commands change is stored, loaded on join and removed. */
class StorageTest {
    /** Each "1h" value follows a main value in the same scope, so the option exists before it. */
    private static final String[] SET = {"rank admin", "rank default 1h", "prefix global &6[G]", "prefix global &1[T] 1h",
            "prefix world world_nether &5[N]", "prefix world world_nether &5[W] 1h", "suffix global &6S",
            "build global false", "build global true 1h", "build world world_nether false",
            "permissions add global a.b", "permissions add world world_nether c.d", "permissions add global -e.f",
            "permissions add global g.h 1h"};
    /**
     * Fragments assertStored looks for in a dump. With all=false each must be absent, so once
     * everything is removed not even "true" or "false" may appear anywhere in the dump; ":g.h"
     * expects the temporary permission to be written right after a colon.
     */
    private static final String[] VALUES = {"admin", "[G]", "[T]", "[N]", "[W]", "&6S", "false", "true", "a.b", "c.d",
            "-e.f", ":g.h"};
    /**
     * Six groups whose digits expiry() concatenates into the raw yyyyMMddHHmmss form.
     */
    private static final Pattern EXPIRES = Pattern.compile("Expires: (\\d{4})-(\\d\\d)-(\\d\\d) (\\d\\d):(\\d\\d):(\\d\\d)");
    private static final YamlConfiguration SETTINGS = YamlConfiguration.loadConfiguration(
            new InputStreamReader(StorageTest.class.getClassLoader().getResourceAsStream("config.yml")));

    /**
     * Asks the running server, so it only works while a TestServer is up.
     */
    private static UUID uuid(String player) {
        return Bukkit.getOfflinePlayer(player).getUniqueId();
    }

    /**
     * Prefixes each line with the player command for that player.
     */
    private static String[] commands(String player, String... lines) {
        return Arrays.stream(lines).map(l -> "powerperms player " + player + " " + l).toArray(String[]::new);
    }

    /** The raw date of the one temporary value a listing shows. */
    private static String expiry(List<String> out) {
        Matcher m = EXPIRES.matcher(String.join("\n", out));
        assertTrue(m.find(), out.toString());
        // Only the first match is used, so the listing must show a single expiry.
        return m.group(1) + m.group(2) + m.group(3) + m.group(4) + m.group(5) + m.group(6);
    }

    /**
     * all=true needs every fragment in the dump, all=false needs none of them.
     */
    private static void assertStored(String stored, boolean all) {
        for (String value : VALUES)
            assertEquals(all, stored.contains(value), value + " in " + stored);
    }

    /** The jobs on any backend; stored gives the text of what the backend keeps for a player. */
    private static void jobs(TestServer server, String p, String off, String copy, String move,
            Function<String, String> stored) throws Exception {
        server.run("join " + p);
        server.run(commands(p, SET));
        assertStored(stored.apply(p), true);

        server.restart();
        server.run("join " + p);
        // Globally the temporary [T] prefix wins over [G]; the suffix &6S has no temporary value.
        assertEquals("§1[T]" + p + "§6S", server.answer("name " + p));
        assertEquals("true", server.answer("perm " + p + " a.b"));
        assertEquals("false", server.answer("perm " + p + " e.f"));
        assertEquals("true", server.answer("perm " + p + " g.h"));
        // c.d is granted only in world_nether, so it answers false until the world change below.
        assertEquals("false", server.answer("perm " + p + " c.d"));
        // server.kick stays false because the temporary default rank applies over the main admin
        // rank.
        assertEquals("false", server.answer("perm " + p + " server.kick"));
        List<String> ranks = server.run(commands(p, "rank"));
        assertTrue(TestServer.has(ranks, "Main rank: §2admin") && TestServer.has(ranks, "Temporary rank: §2default"), ranks.toString());
        server.run("world " + p + " world_nether");
        assertEquals("true", server.answer("perm " + p + " c.d"));
        // In world_nether the temporary [W] world prefix wins over [N].
        assertEquals("§5[W]" + p + "§6S", server.answer("name " + p));

        // Java builds the whole argument array first, so every listing and its expiry are read
        // while all values still exist, and only then do the removals run in order.
        server.run(commands(p, "rank -r", "rank -r " + expiry(server.run(commands(p, "rank"))),
                "prefix global -r", "prefix global -r " + expiry(server.run(commands(p, "prefix global"))),
                "prefix world world_nether -r", "prefix world world_nether -r " + expiry(server.run(commands(p, "prefix world world_nether"))),
                "suffix global -r", "build global -r", "build global -r " + expiry(server.run(commands(p, "build global"))),
                "build world world_nether -r", "permissions remove global a.b", "permissions remove world world_nether c.d",
                "permissions remove global -e.f",
                "permissions remove global g.h " + expiry(server.run(commands(p, "permissions list global")))));
        assertStored(stored.apply(p), false);

        // off never joined, so the commands store for an offline player.
        server.run(commands(off, SET));
        assertStored(stored.apply(off), true);
        // The copy keeps off's data and the move deletes it; both targets must then hold every
        // fragment.
        server.run("transfer " + off + " " + copy + " -c", "transfer " + off + " " + move);
        assertStored(stored.apply(copy), true);
        assertStored(stored.apply(move), true);
        // Nothing is left for the moved source; both dump functions return an empty string when a
        // player has nothing stored.
        assertEquals("", stored.apply(off));
        server.run("join " + move);
        // The moved player loads the temporary prefix and suffix on join.
        assertEquals("§1[T]" + move + "§6S", server.answer("name " + move));
    }

    @Test
    void flatfileStoresLoadsAndRemoves() throws Exception {
        try (TestServer server = new TestServer()) {
            jobs(server, "Steve", "Alex", "Bob", "Carl", player -> {
                try {
                    // Flatfile data is read back from the file server.config() points to: the
                    // players map keyed by uuid, or "" when missing.
                    Map<?, ?> players = (Map<?, ?>) ((Map<?, ?>) new Yaml().load(Files.readString(server.config().toPath()))).get("players");
                    Object data = players == null ? null : players.get(uuid(player).toString());
                    return data == null ? "" : data.toString();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // players.<uuid>: the global part under global, a world's under worlds.<world>; null removes
            server.run(commands("Bob", "prefix world world_nether -r", "suffix global -r"));
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(server.config());
            String bob = "players." + uuid("Bob") + ".";
            assertEquals("admin", yaml.getString(bob + "rank"));
            assertEquals("&6[G]", yaml.getString(bob + "global.prefix"));
            assertEquals(List.of("c.d"), yaml.getStringList(bob + "worlds.world_nether.permissions"));
            assertFalse(yaml.contains(bob + "worlds.world_nether.prefix"));
            assertFalse(yaml.contains(bob + "global.suffix"));
            // a temporary rank whose name is gone is skipped, not loaded as null
            yaml.set(bob + "temp-ranks", Map.of("20991231235959", "gone"));
            yaml.save(server.config());
            server.restart();
            server.run("join Bob");
            // The join still succeeds and shows the temporary [T] prefix, with no suffix since it
            // was removed.
            assertEquals("§1[T]Bob§r", server.answer("name Bob"));
        }
    }

    private static Jedis jedis() {
        // Each call opens a new connection from the redis host and port in config.yml, closed by
        // the caller.
        return new Jedis(SETTINGS.getString("redis.host"), SETTINGS.getInt("redis.port"));
    }

    /** Every key RedisData keeps for the player (`<key>:<uuid>`) and the permission sets it maps. */
    private static String redis(String player) {
        String uuid = uuid(player).toString();
        StringBuilder text = new StringBuilder();
        try (Jedis jedis = jedis()) {
            // Keys are sorted so the dump has a stable order; hashes are dumped as maps and other
            // keys as strings.
            for (String key : new TreeSet<>(jedis.keys("*:" + uuid)))
                text.append(key).append('=').append(jedis.type(key).equals("hash") ? jedis.hgetAll(key) : jedis.get(key)).append('\n');
            // The permissions hash holds set names; each set's members are added to the dump.
            for (String set : jedis.hvals("permissions.users:" + uuid))
                text.append(jedis.smembers("permissions.sets:" + set)).append('\n');
        }
        return text.toString();
    }

    /** Deletes only the keys of these players (others may use the same Redis). */
    private static void clean(String... players) {
        try (Jedis jedis = jedis()) {
            for (String player : players) {
                String uuid = uuid(player).toString();
                // Set keys are deleted first, because their names are read from the users hash
                // that the next line removes.
                jedis.hvals("permissions.users:" + uuid).forEach(set -> jedis.del("permissions.sets:" + set));
                jedis.keys("*:" + uuid).forEach(jedis::del);
            }
        }
    }

    @Test
    void redisStoresLoadsAndRemoves() throws Exception {
        try (TestServer server = new TestServer(false, Map.of("storage", "redis"))) {
            String[] players = {"Redsteve", "Redalex", "Redbob", "Redcarl"};
            // Cleaned before, for keys left by an earlier run, and again in finally.
            clean(players);
            try {
                jobs(server, "Redsteve", "Redalex", "Redbob", "Redcarl", StorageTest::redis);
            } finally {
                clean(players);
            }
        }
    }

    @Test
    void redisKeysNullWorldsAndBadDates() throws Exception {
        try (TestServer server = new TestServer(false, Map.of("storage", "redis")); Jedis jedis = jedis()) {
            // u starts with a colon, so "name" + u gives the name:uuid key.
            String p = "Redjeb", u = ":" + uuid(p);
            clean(p);
            try {
                // unparsable dates are dropped from Redis; an unknown temp rank is skipped but kept
                jedis.set("rank" + u, "admin");
                // The "2099" field is not a full raw date and is dropped; the nosuch field is well
                // formed and kept though skipped.
                jedis.hset("temp-ranks" + u, Map.of("2099", "default", "20991231235959", "nosuch"));
                // The global temporary prefixes point to a set named x1, whose fields map raw
                // dates to prefixes.
                jedis.set("temp-gprefixes" + u, "x1");
                jedis.hset("temp-prefix-sets.x1" + u, Map.of("bad", "&1[X]", "20991231235959", "&1[T]"));
                server.run("join " + p);
                // Kick is granted because the skipped nosuch leaves the main admin rank in effect.
                assertEquals("true", server.answer("perm " + p + " server.kick"));
                assertEquals("§1[T]" + p + "§r", server.answer("name " + p));
                assertEquals(Map.of("20991231235959", "nosuch"), jedis.hgetAll("temp-ranks" + u));
                assertEquals(Map.of("20991231235959", "&1[T]"), jedis.hgetAll("temp-prefix-sets.x1" + u));

                // the keys as RedisData writes them; the global (null) world is one field of its own
                server.run(commands(p, "suffix global &2S", "suffix world world_nether &3W", "suffix world world_nether &4T 1h",
                        "permissions add global n.o", "permissions add world world_nether q.r"));
                // Two fields: world_nether and a global field whose name is not checked, hence
                // containsValue.
                Map<String, String> suffix = jedis.hgetAll("suffix" + u);
                assertEquals(2, suffix.size());
                assertEquals("&3W", suffix.get("world_nether"));
                assertTrue(suffix.containsValue("&2S"));
                // temp-suffixes maps a world to the id of the set holding its temporary suffixes.
                String set = jedis.hget("temp-suffixes" + u, "world_nether");
                assertTrue(jedis.hgetAll("temp-suffix-sets." + set + u).containsValue("&4T"));
                assertTrue(jedis.exists("temp-gsuffixes" + u));
                Map<String, String> users = jedis.hgetAll("permissions.users" + u);
                assertEquals(List.of("q.r"), List.copyOf(jedis.smembers("permissions.sets:" + users.get("world_nether"))));
                // After the world entry is removed, the one field left belongs to the global set.
                users.remove("world_nether");
                assertEquals(List.of("n.o"), List.copyOf(jedis.smembers("permissions.sets:" + users.values().iterator().next())));

                server.restart();
                server.run("join " + p);
                // After a restart the temporary prefix and the global suffix load back from the
                // keys.
                assertEquals("§1[T]" + p + "§2S", server.answer("name " + p));
                assertEquals("true", server.answer("perm " + p + " n.o"));
                // a null value deletes the field
                server.run(commands(p, "suffix global -r"));
                // Only the global field is removed; world_nether keeps its suffix.
                assertEquals(Map.of("world_nether", "&3W"), jedis.hgetAll("suffix" + u));
            } finally {
                clean(p);
            }
        }
    }

    @Test
    void redisConnectionFailureDisablesThePlugin() throws Exception {
        int port;
        // Binding port 0 gets a port that was just free; the socket is closed before the plugin
        // tries to connect there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try (TestServer server = new TestServer(false, Map.of("storage", "redis", "redis.port", port))) {
            // disabled as SQL's factory methods do it, not by the error of a failing start
            List<String> start = ((CraftServer) Bukkit.getServer()).takeOutput();
            // The plugin must disable itself with this message, and the server must not report an
            // enabling error.
            assertTrue(TestServer.has(start, "ERROR No data manager initialised, disabling plugin..."), start.toString());
            assertFalse(TestServer.has(start, "Error occurred while enabling"), start.toString());
            assertFalse(Bukkit.getPluginManager().getPlugin("PowerPerms").isEnabled());
            server.run("join Redfail");
            // A disabled plugin grants the joining player no default permissions.
            assertEquals("false", server.answer("perm Redfail server.chat"));
        }
    }
}
