/*
 * Drives a TestServer through scripted console lines and checks how PowerPerms reacts to events.
 * It covers permissions and display names recomputed on a world change, build protection
 * cancelling each kind of build event, and timed entries expiring on their own. It also covers
 * absent prefixes and suffixes, and how many permission attachments a player holds. Each test
 * opens its own server in try-with-resources, so the server is closed even when an assertion
 * fails. Results are read back through the server's answer strings, through the stored config
 * file, or by reflection into the player's permissible.
 */
package eu.ixtator.powerperms;

import static eu.ixtator.powerperms.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_0_R1.entity.CraftHumanEntity;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** World changes, build protection, timed values, missing prefixes and attachments. */
class EventsTest {
    /**
     * Each kind becomes the last word of a build query; buildFalseCancelsEveryBuildEvent loops
     * over all seven, so each kind is checked both allowed and cancelled, and a new protected
     * event kind belongs in this array.
     */
    private static final String[] BUILDS = {"place", "break", "ignite", "fill", "empty", "hanging", "cauldron"};

    /** The attachments of the player's current permissible. */
    private static int attachments(String player) throws Exception {
        Field perm = CraftHumanEntity.class.getDeclaredField("perm");
        perm.setAccessible(true);
        Field list = PermissibleBase.class.getDeclaredField("attachments");
        list.setAccessible(true);
        return ((List<?>) list.get(perm.get(Bukkit.getPlayer(player)))).size();
    }

    /**
     * Each entry is node=value: split gives the node in p[0] and the expected answer in p[1], so
     * "o.c=false" asks "perm <player> o.c" and expects "false"; the entry is also the failure
     * message, and an entry without '=' throws ArrayIndexOutOfBoundsException.
     */
    private static void perms(TestServer server, String player, String... expected) {
        for (String e : expected) {
            String[] p = e.split("=");
            assertEquals(p[1], server.answer("perm " + player + " " + p[0]), e);
        }
    }

    @Test
    void worldChangeRefreshesInLayerOrder() throws Exception {
        // Inherited global, then inherited world, then the rank's own, then the player's own.
        Map<String, Object> config = Map.of(
                "ranks.default.global.permissions", List.of("server.chat", "o.a", "o.b", "o.c"),
                "ranks.default.worlds.world_nether.permissions", List.of("-o.a", "-o.b", "-o.c", "nether.node"),
                "ranks.admin.worlds.world_nether.inheritance", List.of("default"),
                "ranks.admin.worlds.world_nether.permissions", List.of("o.b", "o.c"),
                "ranks.admin.worlds.world_nether.prefix", "&4[N] ");
        // The map only adds entries under the default and admin ranks; admin's server.kick and
        // [Admin] prefix checked below come from the server's own setup.
        try (TestServer server = new TestServer(false, config)) {
            server.run("join Steve", "powerperms player Steve rank admin",
                    "powerperms player Steve permissions add world world_nether -o.c");
            // In the main world none of the nether entries apply, not even the player's own -o.c,
            // so all three o nodes come from default's global list and nether.node is unset.
            perms(server, "Steve", "o.a=true", "o.b=true", "o.c=true", "nether.node=false", "server.kick=true");
            assertEquals("§c[Admin] Steve§r", server.answer("name Steve"));

            server.run("world Steve world_nether");
            // Traced in layer order: default global grants o.a, o.b and o.c; default nether denies
            // all three and grants nether.node; admin nether grants o.b and o.c again; the
            // player's -o.c denies o.c last, giving o.a false, o.b true, o.c false.
            perms(server, "Steve", "o.a=false", "o.b=true", "o.c=false", "nether.node=true", "server.kick=true");
            // Admin's world prefix replaces its global one only while the player is in that world.
            assertEquals("§4[N] Steve§r", server.answer("name Steve"));

            // Going back must drop every nether layer again, so the first set of answers repeats.
            server.run("world Steve world");
            perms(server, "Steve", "o.a=true", "o.b=true", "o.c=true", "nether.node=false");
            assertEquals("§c[Admin] Steve§r", server.answer("name Steve"));
        }
    }

    @Test
    void buildFalseCancelsEveryBuildEvent() throws Exception {
        try (TestServer server = new TestServer()) {
            server.run("join Steve");
            for (String kind : BUILDS)
                assertEquals("allowed", server.answer("build Steve " + kind), kind);
            // One global false on the rank the player falls back to is enough to cancel all seven
            // kinds.
            server.run("powerperms rank default build global false");
            for (String kind : BUILDS)
                assertEquals("cancelled", server.answer("build Steve " + kind), kind);
        }
    }

    @Test
    void buildLayersLaterValueWins() throws Exception {
        try (TestServer server = new TestServer()) {
            server.run("join Steve", "powerperms rank default build global false");
            // Each step sets a later layer and flips the answer: rank global, rank world, player
            // global, player world, then a timed value after the main one of the same layer.
            server.run("powerperms rank default build world world true");
            assertEquals("allowed", server.answer("build Steve place"));
            server.run("powerperms player Steve build global false");
            // The player's global layer comes after the rank's world layer, so its false beats the
            // rank's world true.
            assertEquals("cancelled", server.answer("build Steve place"));
            server.run("powerperms player Steve build world world true");
            assertEquals("allowed", server.answer("build Steve hanging"));
            // A temporary value comes after the main one of the same layer.
            server.run("powerperms player Steve build world world false 1h");
            assertEquals("cancelled", server.answer("build Steve hanging"));
            // In another world only the global layers count.
            server.run("world Steve world_nether");
            // In the nether the world-specific trues set for world no longer apply, so the
            // player's global false is the last layer and break is cancelled.
            assertEquals("cancelled", server.answer("build Steve break"));
            server.run("powerperms player Steve build world world_nether true");
            assertEquals("allowed", server.answer("build Steve break"));
        }
    }

    @Test
    void timedValuesEndByThemselves() throws Exception {
        try (TestServer server = new TestServer()) {
            // Rank, prefix, suffix and build each get a 3s lifetime; while they last, the timed
            // admin rank grants server.kick and the timed prefix and suffix replace the rank's
            // own.
            server.run("join Steve", "powerperms player Steve rank admin 3s",
                    "powerperms player Steve prefix global &e[T] 3s",
                    "powerperms player Steve suffix global &b! 3s",
                    "powerperms player Steve build global false 3s");
            perms(server, "Steve", "server.kick=true");
            assertEquals("§e[T]Steve§b!", server.answer("name Steve"));
            assertEquals("cancelled", server.answer("build Steve place"));
            // Alex's values end while he is offline.
            server.run("join Alex", "powerperms player Alex prefix global &e[T] 3s",
                    "powerperms player Alex suffix world world &b! 3s", "quit Alex");

            // Sleeps just past the 3s lifetime, with 100ms of margin.
            Thread.sleep(3100);
            // Its answer is not checked; only the checks that follow it count.
            server.run("name Steve");
            perms(server, "Steve", "server.kick=false", "server.chat=true");
            assertEquals("§7[Member] Steve§r", server.answer("name Steve"));
            assertEquals("allowed", server.answer("build Steve place"));
            server.run("join Alex");
            assertEquals("§7[Member] Alex§r", server.answer("name Alex"));
            perms(server, "Alex", "server.chat=true");
            // The sections are read with getConfigurationSection, which returns null when a path
            // is absent, so these checks require that the emptied temp sections stay in the file
            // with no keys left.
            String alex = "players." + Bukkit.getOfflinePlayer("Alex").getUniqueId() + ".";
            YamlConfiguration stored = YamlConfiguration.loadConfiguration(server.config());
            assertEquals(Set.of(), stored.getConfigurationSection(alex + "global.temp-prefixes").getKeys(false));
            assertEquals(Set.of(), stored.getConfigurationSection(alex + "worlds.world.temp-suffixes").getKeys(false));
        }
    }

    @Test
    void timedPermissionsLastTheirRealTime() throws Exception {
        try (TestServer server = new TestServer()) {
            // 5y must outlast the sleep, while short.node on the player and rank.node on the
            // default rank both end after 3s.
            server.run("join Steve", "powerperms player Steve permissions add global short.node 3s",
                    "powerperms player Steve permissions add global long.node 5y",
                    "powerperms rank default permissions add global rank.node 3s");
            // An unknown unit such as 2x is refused with "Invalid time" and adds nothing, so
            // bad.node stays false below.
            assertTrue(has(server.run("powerperms player Steve permissions add global bad.node 2x"), "Invalid time"));
            perms(server, "Steve", "short.node=true", "long.node=true", "rank.node=true", "bad.node=false");

            Thread.sleep(3100);
            server.run("name Steve");
            perms(server, "Steve", "short.node=false", "long.node=true", "rank.node=false");
        }
    }

    @Test
    void missingPrefixAndSuffixShowAsNothing() throws Exception {
        try (TestServer server = new TestServer()) {
            // With the rank's global prefix removed, the name is only the player's name followed
            // by the remaining suffix.
            server.run("join Steve", "powerperms rank default prefix global -r");
            assertEquals("Steve§r", server.answer("name Steve"));
            server.run("powerperms rank default suffix global -r", "join Alex");
            assertEquals("Alex", server.answer("name Alex"));
            perms(server, "Alex", "server.chat=true");
            // Refresh still runs after that.
            server.run("powerperms player Alex permissions add global later.node");
            perms(server, "Alex", "later.node=true");
            server.run("powerperms player Alex suffix global &b!");
            assertEquals("Alex§b!", server.answer("name Alex"));
        }
    }

    @Test
    void eachPlayerKeepsOneSetOfAttachments() throws Exception {
        try (TestServer server = new TestServer(true, Map.of())) {
            server.run("join Steve", "join Alex", "powerperms player Alex permissions add global timed.node 1h");
            // The two players differ only in the second one's timed node, and that player holds
            // one attachment more.
            assertEquals(1, attachments("Steve"));
            assertEquals(2, attachments("Alex"));

            // A reload must replace each player's attachments, not add to them.
            server.run("powerperms reload");
            assertEquals(1, attachments("Steve"));
            assertEquals(2, attachments("Alex"));

            Plugin main = Bukkit.getPluginManager().getPlugin("PowerPerms");
            // Disabling runs as a scheduled task; the name line runs before the counts are read,
            // and after it both players must have no attachments.
            Bukkit.getScheduler().runTask(null, () -> Bukkit.getPluginManager().disablePlugin(main));
            server.run("name Steve");
            assertEquals(0, attachments("Steve"));
            assertEquals(0, attachments("Alex"));
            // Enabling again must bring back the same counts and the timed node, so timed entries
            // survive a disable and enable.
            Bukkit.getScheduler().runTask(null, () -> ((org.bukkit.plugin.java.JavaPluginManager) Bukkit.getPluginManager()).enablePlugin(main));
            server.run("name Steve");
            assertEquals(1, attachments("Steve"));
            assertEquals(2, attachments("Alex"));
            perms(server, "Alex", "timed.node=true", "server.chat=true");
        }
    }
}
