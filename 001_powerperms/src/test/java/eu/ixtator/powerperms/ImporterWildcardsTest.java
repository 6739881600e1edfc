/*
 * Checks two things PowerPerms offers to the rest of the server. One is the importer query, which
 * reports a player's rank, prefix, suffix and permissions whether the player is online, offline or
 * never seen. The other is the wildcards addon, which puts its own PowerPermsPermissible on each
 * online player and grants nodes through parent wildcards. Every server here is built with true
 * and an empty config map, the form under which that permissible appears. One helper reads a
 * player's permissible class by reflection, and another checks importer answers given as query and
 * answer pairs.
 */
package eu.ixtator.powerperms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_0_R1.CraftServer;
import org.bukkit.craftbukkit.v1_0_R1.entity.CraftHumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPluginManager;
import org.junit.jupiter.api.Test;

/** The importer API answers other plugins; the wildcards addon grants wildcard permissions. */
class ImporterWildcardsTest {

    /**
     * Returns the class of the permissible currently held in the entity's perm field, which lets
     * tests tell the addon's class apart from a plain PermissibleBase.
     */
    private static Class<?> permissible(Player player) throws Exception {
        Field perm = CraftHumanEntity.class.getDeclaredField("perm");
        perm.setAccessible(true);
        return perm.get(player).getClass();
    }

    /**
     * Arguments alternate query and answer: "rank X", "admin" runs "importer rank X" and expects
     * "importer: admin"; an odd count throws ArrayIndexOutOfBoundsException on the last pair.
     */
    private static void assertAnswers(TestServer server, String... lineAndAnswer) {
        for (int i = 0; i < lineAndAnswer.length; i += 2)
            assertEquals("importer: " + lineAndAnswer[i + 1], server.answer("importer " + lineAndAnswer[i]), lineAndAnswer[i]);
    }

    @Test
    void importerAnswersForOnlineAndOfflinePlayers() throws Exception {
        try (TestServer server = new TestServer(true, Map.of())) {
            server.run("join Steve", "powerperms player Steve rank admin",
                    "powerperms player Steve prefix global &6[VIP]",
                    "powerperms player Steve prefix world world_nether &5[N]",
                    "powerperms player Steve suffix world world_nether &e*",
                    "powerperms player Steve permissions add global fly.use",
                    "powerperms player Steve permissions add world world_nether nether.fly");
            // The body ends with a quit, so the first pass asks about an online player and the
            // second asks the same questions about that player offline.
            for (int online = 1; online >= 0; online--) {
                // Without a world the global values are answered, and "null" when the player has
                // none there; a world-only permission is false unless its world is named, and a
                // third word after the world leaves the answer unchanged.
                assertAnswers(server,
                        "rank Steve", "admin",
                        "ranks Steve", "[admin]",
                        "prefix Steve", "&6[VIP]",
                        "prefix Steve world_nether", "&5[N]",
                        "prefix Steve world_nether main", "&5[N]",
                        "suffix Steve", "null",
                        "suffix Steve world_nether", "&e*",
                        "suffix Steve world_nether main", "&e*",
                        "permission Steve fly.use", "true",
                        "permission Steve server.kick", "false",
                        "permission Steve nether.fly", "false",
                        "permission Steve nether.fly world_nether", "true");
                server.run("quit Steve");
            }
            // a player never seen has the default rank and nothing of his own
            assertAnswers(server, "rank Alex", "default", "prefix Alex", "null", "permission Alex server.chat", "false");
        }
    }

    @Test
    void importerMistakesAndOnlinePlayersKeepTheirOwnAttachments() throws Exception {
        try (TestServer server = new TestServer(true, Map.of())) {
            server.run("join Steve", "powerperms player Steve permissions add global fly.use");
            // no option for a world (none at all on this player): the answer is null, not an error
            List<String> out = server.run("importer prefix Steve world_the_end", "importer suffix Steve world_the_end x");
            assertEquals(List.of("importer: null", "importer: null"), out);
            // asking about an online player must not leave him a second set of permissions
            assertAnswers(server, "permission Steve fly.use", "true", "rank Steve", "default");
            // After the node is removed, the live permission and the importer answer must agree,
            // while server.chat from the rank stays granted.
            server.run("powerperms player Steve permissions remove global fly.use");
            assertEquals("false", server.answer("perm Steve fly.use"));
            assertEquals("true", server.answer("perm Steve server.chat"));
            assertAnswers(server, "permission Steve fly.use", "false");
        }
    }

    @Test
    void addonEnablesWithItsLogger() throws Exception {
        try (TestServer server = new TestServer(true, Map.of())) {
            // The log lines are compared exactly, so any change to either enable message fails
            // this test.
            List<String> out = ((CraftServer) Bukkit.getServer()).takeOutput();
            assertTrue(out.contains("[PowerPerms] Using package org.bukkit.craftbukkit.v1_0_R1.entity."), out.toString());
            assertTrue(out.contains("[PowerPerms] PowerPerms Wildcards v1.0 has been enabled."), out.toString());
        }
    }

    /** flatfile answers inside the join event, sqlite later: the addon's permissible must be there first either way. */
    @Test
    void joiningPlayerGetsTheAddonsPermissibleAndKeepsHisRank() throws Exception {
        // Each storage backend gets its own fresh server; powerperms.* on the default rank must
        // grant powerperms.player.rank, while server.kick, which the rank does not hold, stays
        // false.
        for (String storage : new String[] {"flatfile", "sqlite"}) {
            Map<String, Object> config = Map.of("storage", storage,
                    "ranks.default.global.permissions", List.of("server.chat", "powerperms.*"));
            try (TestServer server = new TestServer(true, config)) {
                server.run("join Wildsteve");
                Player player = Bukkit.getPlayer("Wildsteve");
                assertEquals("PowerPermsPermissible", permissible(player).getSimpleName(), storage);
                assertEquals("true", server.answer("perm Wildsteve powerperms.player.rank"), storage);
                assertEquals("true", server.answer("perm Wildsteve server.chat"), storage);
                assertEquals("false", server.answer("perm Wildsteve server.kick"), storage);
                server.run("quit Wildsteve");
                // The Player object kept from before the quit must hold exactly PermissibleBase
                // afterwards, not a subclass.
                assertEquals(PermissibleBase.class, permissible(player), storage);
            }
        }
    }

    @Test
    void stopGivesEveryOnlinePlayerAPlainPermissibleBase() throws Exception {
        try (TestServer server = new TestServer(true, Map.of())) {
            server.run("join Steve", "join Alex");
            Player steve = Bukkit.getPlayer("Steve");
            Player alex = Bukkit.getPlayer("Alex");
            assertEquals("PowerPermsPermissible", permissible(alex).getSimpleName());
            // the addon disabled and enabled again with players online: their attachments stay
            Plugin wild = Bukkit.getPluginManager().getPlugin("PowerPermsWildcards");
            Bukkit.getPluginManager().disablePlugin(wild);
            assertEquals("true", server.answer("perm Steve server.chat"));
            ((JavaPluginManager) Bukkit.getPluginManager()).enablePlugin(wild);
            assertEquals("true", server.answer("perm Steve server.chat"));
            // After stop, both players hold a plain PermissibleBase, and server.chat is no longer
            // granted through the Player object.
            server.run("stop");
            assertEquals(PermissibleBase.class, permissible(steve));
            assertEquals(PermissibleBase.class, permissible(alex));
            assertEquals(false, steve.hasPermission("server.chat"));
        }
    }

    @Test
    void wildcardMatchingRules() throws Exception {
        try (TestServer server = new TestServer(true, Map.of())) {
            server.run("join Steve");
            // Adds two parent wildcards, a plain dotted node and a node without dots.
            for (String node : new String[] {"a.*", "c.d.*", "x.y", "plain"})
                server.run("powerperms player Steve permissions add global " + node);
            // each parent node's wildcard grants what lies below it, nothing beside or above it
            String[] granted = {"a.b", "a.b.c", "c.d.e", "c.d.e.f", "x.y", "plain", "server.chat"};
            // Traced: a.* covers a.b and a.b.c but not a itself; c.d.* reaches neither c.d nor
            // c.e; x.y grants only itself, so x.y.z and x stay false.
            String[] refused = {"b.c", "a", "c.d", "c.e", "x.y.z", "x", "b.a.c", "nodots", "server.kick"};
            for (String node : granted)
                assertEquals("true", server.answer("perm Steve " + node), node);
            for (String node : refused)
                assertEquals("false", server.answer("perm Steve " + node), node);
            // The lone * grants every refused node, server.kick included.
            server.run("powerperms player Steve permissions add global *");
            for (String node : refused)
                assertEquals("true", server.answer("perm Steve " + node), node);
            // a node set false, itself or by its nearest wildcard, stays refused under a.*, c.d.* and *
            for (String node : new String[] {"-a.b", "-c.d.e.*", "-b.*"})
                server.run("powerperms player Steve permissions add global " + node);
            // Expected true only for a.b.c: a.b is denied by itself, c.d.e.f by -c.d.e.*, b.c by
            // -b.*, while a.b.c still falls under a.* because the denial of a.b does not reach the
            // nodes below it.
            for (String node : new String[] {"a.b", "c.d.e.f", "b.c", "a.b.c"})
                assertEquals(String.valueOf(node.equals("a.b.c")), server.answer("perm Steve " + node), node);
        }
    }
}
