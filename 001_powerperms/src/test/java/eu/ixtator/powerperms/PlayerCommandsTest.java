/*
 * Tests the /powerperms player and rank subcommands, the /rank shortcut and their tab completion.
 * The server is started fresh before each test and closed after it. Results are checked in three
 * ways: by searching output lines for text, by the answers to perm, name and build queries, and by
 * reading the raw flatfile text. Timed entries are stored under a 14-digit key. Tests pull that
 * key out of the file with a regular expression, so that they can remove one exact entry.
 */
package eu.ixtator.powerperms;

import static eu.ixtator.powerperms.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /powerperms player and rank commands, /rank and tab completion. */
class PlayerCommandsTest {

    /**
     * Set by start before each test and closed by stop after it, so no test sees another's state.
     */
    private TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * The expected text is also the failure message, which names the missing line.
     */
    private void says(String line, String text) {
        assertTrue(has(server.run(line), text), text);
    }

    private String ask(String line) {
        return server.answer(line);
    }

    /**
     * Reads the whole file as text on each call, so it always shows the latest save.
     */
    private String stored() throws Exception {
        return Files.readString(server.config().toPath());
    }

    /** The yyyyMMddHHmmss key of a timed entry as stored, found by a pattern with one group. */
    private String key(String regex) throws Exception {
        // Only the first match is used, and the assertion fails the test when the file holds no
        // such entry; the pattern must have exactly one group.
        Matcher m = Pattern.compile(regex).matcher(stored());
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void defaultRank() throws Exception {
        says("powerperms default", "The default rank is §9default");
        says("powerperms default nosuch", "That rank does not exist.");
        // A known rank is stored, and the file then holds "default: admin".
        says("powerperms default admin", "set the default rank to §9admin");
        assertTrue(stored().contains("default: admin"));
        server.run("join Steve");
        assertEquals("true", ask("perm Steve server.kick"));
        // The stored name is changed to a different case and the server restarted; the command
        // still answers admin, so the differently cased name resolves to the existing rank.
        Files.writeString(server.config().toPath(), stored().replace("default: admin", "default: Admin"));
        server.restart();
        says("powerperms default", "The default rank is §9admin");
    }

    @Test
    void infoAndRanksShown() throws Exception {
        server.run("join Steve", "op Steve", "powerperms player Steve rank admin 1h");
        says("powerperms player Steve", "Use more specific commands");
        // Rank info offers a SHOW button for permissions but has no Ranks section; player info has
        // one.
        List<String> out = server.run("as Steve powerperms rank admin");
        assertTrue(has(out, "[Steve] §7- §aPermissions §7[§a§lSHOW"));
        assertFalse(has(out, "Ranks"));
        says("as Steve powerperms player Steve", "Ranks §7[§a§lSHOW");
        out = server.run("powerperms player Steve rank");
        assertTrue(has(out, "Main rank: §2default"));
        assertTrue(has(out, "Temporary rank: §2admin"));
        assertTrue(has(out, "REMOVE"));
    }

    @Test
    void playerRankMainTempAndRemoval() throws Exception {
        server.run("join Steve");
        says("powerperms player Steve rank admin", "set the rank of §9Steve §ato §9admin");
        assertEquals("true", ask("perm Steve server.kick"));
        assertEquals("§c[Admin] Steve§r", ask("name Steve"));
        // -r on the main rank sets it back to default in the file instead of removing the key.
        server.run("powerperms player Steve rank -r");
        assertEquals("false", ask("perm Steve server.kick"));
        assertTrue(stored().contains("rank: default"));

        server.run("powerperms player Steve rank admin 1h 30m");
        assertEquals("true", ask("perm Steve server.kick"));
        // A key that matches no timed entry is refused.
        says("powerperms player Steve rank -r 20200101000000", "No such rank found.");
        // The regex takes the quoted 14-digit key right after temp-ranks:, so removal names this
        // exact timed rank; afterwards no admin value is left in the file.
        says("powerperms player Steve rank -r " + key("temp-ranks:\\s*'(\\d{14})'"), "removed the temporary rank §9admin");
        assertEquals("false", ask("perm Steve server.kick"));
        assertFalse(stored().contains(": admin"));
    }

    @Test
    void playerRankErrors() throws Exception {
        server.run("join Steve", "join Alex");
        says("powerperms player Steve rank nosuch", "That rank does not exist.");
        says("powerperms player Steve rank admin 1x", "Invalid time");
        says("as Alex powerperms player Steve rank admin", "[Alex] §cYou don't have permission");
        // These four nodes let the second player set main ranks but assign only the default rank.
        for (String node : new String[] {"powerperms.player", "powerperms.player.rank", "powerperms.player.rank.main", "powerperms.player.rank.assign.default"})
            server.run("powerperms player Alex permissions add global " + node);
        says("as Alex powerperms player Steve rank admin", "[Alex] §cYou may not assign the rank admin.");
        // The main and assign nodes are not enough for a timed rank.
        says("as Alex powerperms player Steve rank default 1h", "[Alex] §cYou don't have permission");
        says("as Alex powerperms player Steve rank default", "§9Alex §aset the rank of §9Steve");
        // The exempt node on the target blocks even the console, and the rank stays unchanged.
        server.run("powerperms player Steve permissions add global powerperms.player.rank.exempt");
        says("powerperms player Steve rank admin", "The rank of Steve can't be changed.");
        assertEquals("false", ask("perm Steve server.kick"));
    }

    @Test
    void optionsShowSetTempAndRemove() throws Exception {
        server.run("join Steve");
        says("powerperms player Steve prefix global &6[VIP]", "set the global prefix of §9Steve");
        assertEquals("§6[VIP]Steve§r", ask("name Steve"));
        // The timed prefix shows over the main one; removing it by key brings the main one back,
        // and a plain -r then removes the main one, leaving the rank's prefix.
        server.run("powerperms player Steve prefix global &c[T] 2h");
        assertEquals("§c[T]Steve§r", ask("name Steve"));
        says("powerperms player Steve prefix global -r " + key("temp-prefixes:\\s*'(\\d{14})'"), "(expiring");
        assertEquals("§6[VIP]Steve§r", ask("name Steve"));
        server.run("powerperms player Steve prefix global -r");
        assertEquals("§7[Member] Steve§r", ask("name Steve"));

        server.run("powerperms rank default build world world false");
        assertEquals("cancelled", ask("build Steve place"));
        server.run("powerperms player Steve build global true", "powerperms rank default suffix global &e!");
        assertEquals("§7[Member] Steve§e!", ask("name Steve"));
        String config = stored();
        // Checks the raw text: both build values are stored, and the suffix is quoted because it
        // starts with &.
        assertTrue(config.contains("build: false") && config.contains("build: true") && config.contains("suffix: '&e!'"));
    }

    @Test
    void optionArgumentsPickShowOrSet() throws Exception {
        // admin gets a world prefix and a timed global prefix, so each layer has something to
        // list.
        server.run("powerperms rank admin prefix world world_nether &4N", "powerperms rank admin prefix global &4G 1h");
        List<String> all = server.run("powerperms rank admin prefix");
        assertTrue(has(all, "Prefixes of rank") && has(all, "§6Global §aprefixes:") && has(all, "Prefixes for world §6world_nether"));
        // Naming global or a world narrows the listing to that layer, and the other layer's prefix
        // must not appear.
        List<String> global = server.run("powerperms rank admin prefix global");
        assertTrue(has(global, "Global prefixes of rank") && has(global, "Temporary prefix: §2§4G"));
        assertFalse(has(global, "§4N"));
        List<String> world = server.run("powerperms rank admin prefix world world_nether");
        assertTrue(has(world, "for world world_nether") && has(world, "Main prefix: §2§4N"));
        assertFalse(has(world, "§4G"));
        // A world without a name, or an unknown layer, prints the usage line.
        for (String bad : new String[] {"prefix world", "prefix foo"})
            says("powerperms rank admin " + bad, "Usage: /powerperms {player|rank}");
        says("powerperms rank admin prefix global x 1q", "Invalid time");
        says("powerperms rank admin prefix global -r 20200101000000", "No such prefix found.");
    }

    @Test
    void permissionsAddListRemove() throws Exception {
        server.run("join Steve");
        for (String rank : new String[] {"player Steve", "rank default"}) {
            // Runs first on the player and then on the default rank; each round removes everything
            // it added, so the second round starts with the same state.
            String cmd = "powerperms " + rank + " permissions ";
            says(cmd + "add global -server.chat", "the permission §9-server.chat");
            assertEquals("false", ask("perm Steve server.chat"));
            // Adding a node that is already there is refused.
            says(cmd + "add global -server.chat", "already has that permission");
            server.run(cmd + "add world world_nether fly.use", cmd + "add global fly.use 1h");
            assertEquals("true", ask("perm Steve fly.use"));
            says(cmd + "remove world world_nether fly.use", "removed the permission §9fly.use");
            // The node is still held only as a timed entry: remove without a key doesn't touch it,
            // and neither does a key that matches no entry.
            says(cmd + "remove global fly.use", "has no permission fly.use");
            says(cmd + "remove global fly.use 20991231235959", "has no permission");
            // The regex takes the 14-digit key stored just before ":fly", the form a timed
            // permission has in the file.
            says(cmd + "remove global fly.use " + key("(\\d{14}):fly"), "(expiring");
            assertEquals("false", ask("perm Steve fly.use"));
            says(cmd + "remove global -server.chat", "removed the permission §9-server.chat");
            assertEquals("true", ask("perm Steve server.chat"));
            // Neither node is left anywhere in the file after the round.
            assertFalse(stored().contains("-server.chat") || stored().contains("fly.use"));
        }
    }

    @Test
    void permissionListOrderAndHeadings() throws Exception {
        server.run("join Steve", "op Steve");
        String cmd = "powerperms player Steve permissions ";
        says(cmd + "list", "No permissions found");
        // Adds entries out of order, across two worlds, including a negated node and the same node
        // both timed and plain.
        server.run(cmd + "add world world_nether n.b", cmd + "add world Alpha a.x", cmd + "add global -b.a",
                cmd + "add global z.z", cmd + "add global a.a 1h", cmd + "add global a.a");
        List<String> out = server.run(cmd + "list");
        assertEquals(List.of("§6Global§a:", "§7- §2a.a", "§7- §2a.a timed", "§7- §2z.z", "§7- §c-§2b.a",
                "§aWorld §6Alpha§a:", "§7- §2a.x", "§aWorld §6world_nether§a:", "§7- §2n.b"),
                out.subList(2, 11).stream().map(l -> l.replaceAll(" §7\\(§aExpires.*", " timed")).toList());
        out = server.run(cmd + "list global");
        assertTrue(has(out, "Global permissions of player") && has(out, "§f-b.a"));
        assertFalse(has(out, "n.b") || has(out, "World"));
        out = server.run(cmd + "list world world_nether");
        assertTrue(has(out, "for world world_nether") && has(out, "§fn.b"));
        assertFalse(has(out, "z.z"));
        // A player sender sees the same lines, with REMOVE buttons added.
        out = server.run("as Steve " + cmd + "list");
        assertTrue(has(out, "[Steve] §7- §c-§2b.a") && has(out, "§lREMOVE"));
        // A 4-digit key is refused as an invalid time.
        says(cmd + "remove global x.y 2020", "Invalid time");
        says(cmd + "foo", "Usage: /powerperms {player|rank}");
    }

    @Test
    void offlinePlayerIsLoadedAndStored() throws Exception {
        // The player joins once so the server knows him, and is offline for every change that
        // follows.
        server.run("join Alex", "quit Alex");
        says("powerperms player Alex rank admin", "set the rank of §9Alex §ato §9admin");
        server.run("powerperms player Alex prefix global &5[P]", "powerperms player Alex permissions add global -server.chat");
        says("powerperms player Alex permissions list", "§c-§2server.chat");
        // On joining, the stored rank, denial and prefix all take effect.
        server.run("join Alex");
        assertEquals("true", ask("perm Alex server.kick"));
        assertEquals("false", ask("perm Alex server.chat"));
        assertEquals("§5[P]Alex§r", ask("name Alex"));
    }

    @Test
    void rankCommand() throws Exception {
        server.run("join Steve");
        says("rank", "Usage: /rank <player> [rank] [time]");
        says("rank Steve admin", "set the rank of §9Steve §ato §9admin");
        // A rank with a time becomes a timed rank, and the main rank stays admin, as the listing
        // below shows.
        says("rank Steve default 2d", "§9default §auntil");
        List<String> out = server.run("rank Steve");
        assertTrue(has(out, "Ranks of player §9Steve") && has(out, "Main rank: §2admin") && has(out, "Temporary rank: §2default"));
    }

    @Test
    void tabCompletionFollowsPermissions() throws Exception {
        server.run("join Steve", "join Alex", "op Steve");
        // The console is offered every subcommand, an op's list is filtered by the typed "p", and
        // a player with no nodes gets nothing.
        assertEquals("[help, version, reload, player, rank, default]", ask("tab console powerperms "));
        assertEquals("[player]", ask("tab Steve powerperms p"));
        assertEquals("[]", ask("tab Alex powerperms "));
        assertEquals("[Steve, Alex]", ask("tab console powerperms player "));
        assertEquals("[default, admin]", ask("tab console powerperms rank "));
        // Players offer a rank option that ranks themselves don't have.
        assertEquals("[rank, prefix, suffix, build, permissions]", ask("tab console powerperms player Alex "));
        assertEquals("[prefix, suffix, build, permissions]", ask("tab console powerperms rank admin "));
        assertEquals("[default, admin]", ask("tab console powerperms player Alex rank "));
        assertEquals("[global, world]", ask("tab console powerperms rank admin prefix "));
        assertEquals("[list, add, remove]", ask("tab console powerperms rank admin permissions "));
        server.run("powerperms player Steve permissions add global my.node", "powerperms rank admin permissions add world world -my.node");
        assertEquals("[global, world]", ask("tab console powerperms player Steve permissions add "));
        assertEquals("[global, world]", ask("tab console powerperms rank admin permissions remove "));
        assertEquals("[world]", ask("tab console powerperms player Steve permissions add world "));
        // remove offers only the nodes the target holds in that layer, and a typed "-" narrows the
        // list to the negated node.
        assertEquals("[my.node]", ask("tab console powerperms player Steve permissions remove global "));
        assertEquals("[world]", ask("tab console powerperms rank admin permissions remove world "));
        assertEquals("[-my.node]", ask("tab console powerperms rank admin permissions remove world world -"));
        // powerperms.player alone opens the player subcommand but no option after the name.
        server.run("powerperms player Alex permissions add global powerperms.player");
        assertEquals("[player]", ask("tab Alex powerperms "));
        assertEquals("[]", ask("tab Alex powerperms player Steve "));
        // With rank, rank.main and assign.admin, rank is the only option and admin the only rank
        // offered.
        server.run("powerperms player Alex permissions add global powerperms.player.rank",
                "powerperms player Alex permissions add global powerperms.player.rank.main",
                "powerperms player Alex permissions add global powerperms.player.rank.assign.admin");
        assertEquals("[rank]", ask("tab Alex powerperms player Alex "));
        assertEquals("[admin]", ask("tab Alex powerperms player Alex rank "));
        // /rank offers the online players filtered by the typed start, and admin after the second
        // player's own name, but nothing after the first player's name.
        assertEquals("[Steve, Alex]", ask("tab Alex rank "));
        assertEquals("[Alex]", ask("tab Alex rank A"));
        assertEquals("[admin]", ask("tab Alex rank Alex a"));
        assertEquals("[]", ask("tab Alex rank Steve "));
    }
}
