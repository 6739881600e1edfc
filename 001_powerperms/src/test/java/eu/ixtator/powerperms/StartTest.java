/*
 * Checks the basic life cycle of the plugins on a TestServer: they start, write their settings
 * files and stop; a joining player receives the default rank's permissions and name prefix; the
 * base commands answer; and reload applies an edited config to players already online. The last
 * test reaches the player manager by reflection to confirm that quitting removes the player and
 * the rank's attachment, and that a rejoin loads the player again.
 */
package eu.ixtator.powerperms;

import static eu.ixtator.powerperms.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The plugins start, load joining players, answer the base commands and let players go. */
class StartTest {

    @Test
    void startsWritesSettingsAndStops() throws Exception {
        try (TestServer server = new TestServer(true, Map.of())) {
        // The plugin's settings folder under the server's own folder.
        File folder = new File(server.folder, "plugins/PowerPerms");
        assertTrue(new File(folder, "messages.yml").isFile());
        // Stopping disables both plugins, each printing its own message.
        List<String> out = server.run("stop");
        assertTrue(has(out, "PowerPerms v1.0 has been disabled."));
        assertTrue(has(out, "PowerPerms Wildcards v1.0 has been disabled."));
        }
    }

    @Test
    void joiningPlayersGetTheirRank() throws Exception {
        try (TestServer server = new TestServer(true, Map.of())) {
            server.run("join Steve");
            // With no stored data the player has the default rank: chat yes, kick no, and the
            // member prefix with a reset code after the name.
            assertEquals("true", server.answer("perm Steve server.chat"));
            assertEquals("false", server.answer("perm Steve server.kick"));
            assertEquals("§7[Member] Steve§r", server.answer("name Steve"));
        }
    }

    @Test
    void baseCommands() throws Exception {
        try (TestServer server = new TestServer()) {
            assertTrue(has(server.run("powerperms help"), "/powerperms default"));
            assertTrue(has(server.run("powerperms version"), "PowerPerms v1.0"));
            assertTrue(has(server.run("powerperms"), "for the list of commands"));
            assertTrue(has(server.run("powerperms foo"), "for the list of commands"));
            assertTrue(has(server.run("powerperms player"), "Wrong usage"));

            server.run("join Steve");
            // Renaming the default rank's node in the file on disk; after reload the online player
            // must lose server.chat and gain server.chat2 without rejoining.
            String config = Files.readString(server.config().toPath()).replace("- server.chat", "- server.chat2");
            Files.writeString(server.config().toPath(), config);
            assertTrue(has(server.run("powerperms reload"), "PowerPerms has been reloaded."));
            assertEquals("false", server.answer("perm Steve server.chat"));
            assertEquals("true", server.answer("perm Steve server.chat2"));
        }
    }

    @Test
    void quitClosesThePlayerAndJoinLoadsHimAfresh() throws Exception {
        try (TestServer server = new TestServer()) {
            server.run("join Steve");
            // The Player object is kept so it can still be asked after quitting.
            Player steve = Bukkit.getPlayer("Steve");
            assertTrue(steve.hasPermission("server.chat"));
            Object main = Bukkit.getPluginManager().getPlugin("PowerPerms");
            Object manager = main.getClass().getMethod("getPlayerManager").invoke(main);
            server.run("quit Steve");
            // the player object that left keeps no attachment of his rank
            assertFalse(steve.hasPermission("server.chat"));
            // The manager's collection is empty after the quit and holds exactly one player after
            // the rejoin.
            assertTrue(((java.util.Collection<?>) manager.getClass().getMethod("getPlayers").invoke(manager)).isEmpty());
            server.run("join Steve");
            assertEquals(1, ((java.util.Collection<?>) manager.getClass().getMethod("getPlayers").invoke(manager)).size());
            assertEquals("true", server.answer("perm Steve server.chat"));
        }
    }
}
