/*
 * Tests the nick, undercover and transfer commands sent from the console and as players, together
 * with the permission nodes each one needs and the tab completions it offers. Every test opens a
 * fresh TestServer and sends lines to it. A line starting "as <player>" runs as that player, and
 * output sent to a player carries that player's name in brackets. Display names are checked with
 * name queries. Transfer results are also read from the flatfile, through a helper that finds a
 * player's stored section by UUID.
 */
package eu.ixtator.powerperms;

import static eu.ixtator.powerperms.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** /nick, /undercover and /transfer for players and from the console, and their tab completion. */
class NickUndercoverTransferTest {

    /** The player's stored data in the flatfile (config.yml), empty when there is none. */
    private static ConfigurationSection player(TestServer server, String name) {
        // The file is loaded again on each call, so the result reflects the last save; returning
        // an empty YamlConfiguration instead of null lets callers read keys without a null check.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(server.config());
        ConfigurationSection player = config.getConfigurationSection("players." + Bukkit.getOfflinePlayer(name).getUniqueId());
        return player == null ? new YamlConfiguration() : player;
    }

    @Test
    void nick() throws Exception {
        try (TestServer server = new TestServer()) {
            // The first player is made op; the second stays on the default rank with no nodes of
            // his own.
            server.run("join Steve", "join Alex", "op Steve");
            assertTrue(has(server.run("as Steve nick Bob"), "[Steve] §aYour nick has been set to Bob"));
            assertEquals("§7[Member] Bob§r", server.answer("name Steve"));
            // Both "nick reset" and a bare "nick" must clear the nick, and the loop sets it again
            // before each.
            for (String reset : new String[] {"nick reset", "nick"}) {
                server.run("as Steve nick Bob");
                assertTrue(has(server.run("as Steve " + reset), "[Steve] §aYour nick has been cleared."));
                assertEquals("§7[Member] Steve§r", server.answer("name Steve"));
            }
            // From the console a second argument names the target; the console gets a confirmation
            // and the target is told who changed the nick.
            List<String> out = server.run("nick Bob Alex");
            assertTrue(has(out, "§aAlex's nick has been set to Bob"));
            assertTrue(has(out, "[Alex] §aCONSOLE has changed your nick to Bob"));
            assertEquals("§7[Member] Bob§r", server.answer("name Alex"));
            assertTrue(has(server.run("as Steve nick Tom Alex"), "[Steve] §aAlex's nick has been set to Tom"));
            assertEquals("§7[Member] Tom§r", server.answer("name Alex"));
            // An unknown target is refused, and the console can neither set nor clear a nick of
            // its own.
            assertTrue(has(server.run("nick Bob Nobody"), "§cPlayer not found."));
            assertTrue(has(server.run("nick"), "§cOnly a player can clear their nick."));
            assertTrue(has(server.run("nick Bob"), "§cOnly a player can change their nick."));
        }
    }

    @Test
    void nickKeepsOnlyTheCodesTheSenderMayUse() throws Exception {
        try (TestServer server = new TestServer()) {
            server.run("join Steve", "join Alex");
            // Without powerperms.nick the command is refused outright and the name is left as it
            // was.
            assertTrue(has(server.run("as Alex nick Boss"), "[Alex] §cYou don't have permission to run this command."));
            assertEquals("§7[Member] Alex§r", server.answer("name Alex"));
            server.run("powerperms player Alex permissions add global powerperms.nick");
            // With only powerperms.nick every code is removed, along with the doubled &
            // characters, so the input ends up as RBMXY.
            server.run("as Alex nick &cR&lB&kM&&cX&&&lY");
            assertEquals("§7[Member] RBMXY§r", server.answer("name Alex"));
            for (String node : new String[] {"color", "format", "magic"})
                server.run("powerperms player Alex permissions add global powerperms.nick." + node);
            // The color, format and magic nodes each keep one kind of code; with all three, &c, &l
            // and &k all survive.
            server.run("as Alex nick &cR&lB&kM");
            assertEquals("§7[Member] §cR§lB§kM§r", server.answer("name Alex"));
            server.run("powerperms player Alex permissions remove global powerperms.nick.format");
            server.run("as Alex nick &cR&lB&kM");
            // Taking away the format node drops only the &l code; the colour and magic codes stay.
            assertEquals("§7[Member] §cRB§kM§r", server.answer("name Alex"));
            // Another's nick takes the sender's codes and needs powerperms.nick.others
            assertTrue(has(server.run("as Alex nick Bob Steve"), "[Alex] §cYou don't have permission to do that."));
            assertEquals("§7[Member] Steve§r", server.answer("name Steve"));
            server.run("powerperms player Alex permissions add global powerperms.nick.others");
            server.run("as Alex nick &c&lBob Steve");
            // The target's nick is filtered by the sender's nodes: &c is kept and &l is dropped,
            // because the sender lost the format node above.
            assertEquals("§7[Member] §cBob§r", server.answer("name Steve"));
        }
    }

    @Test
    void undercover() throws Exception {
        try (TestServer server = new TestServer()) {
            server.run("join Steve", "join Alex", "op Steve");
            // Going undercover as admin puts admin's prefix on the player's name.
            assertTrue(has(server.run("as Steve undercover admin"), "[Steve] §aYou are now undercover as §9admin§a."));
            assertEquals("§c[Admin] Steve§r", server.answer("name Steve"));
            List<String> out = server.run("undercover reset Steve");
            assertTrue(has(out, "[Steve] §aYou are no longer undercover."));
            // The console line is matched exactly with contains, so it must carry no bracketed
            // player name.
            assertTrue(out.contains("§9Steve §ais no longer undercover."));
            assertEquals("§7[Member] Steve§r", server.answer("name Steve"));
            assertTrue(has(server.run("undercover admin Alex"), "[Alex] §aYou are now undercover as §9admin§a."));
            assertEquals("§c[Admin] Alex§r", server.answer("name Alex"));
            // off is accepted like reset.
            assertTrue(has(server.run("as Steve undercover off Alex"), "[Alex] §aYou are no longer undercover."));
            assertTrue(has(server.run("as Steve undercover nope"), "[Steve] §cThat rank does not exist."));
            assertTrue(has(server.run("undercover nope Steve"), "§cThat rank does not exist."));
            // No arguments, or more than two, give the usage line.
            assertTrue(has(server.run("undercover"), "§cUsage: /undercover <rank|reset> [player]"));
            assertTrue(has(server.run("undercover admin Steve x"), "§cUsage: /undercover <rank|reset> [player]"));
            assertTrue(has(server.run("undercover admin Nobody"), "§cPlayer not found."));
            // The console must name a player to put undercover.
            assertTrue(has(server.run("undercover admin"), "§cOnly players can go undercover."));
        }
    }

    @Test
    void undercoverNeedsItsPermissionsAndHidesTheRankFromViewersWithoutOne() throws Exception {
        try (TestServer server = new TestServer()) {
            server.run("join Steve", "join Alex", "powerperms player Alex permissions add global powerperms.undercover");
            // Without powerperms.undercover the command is refused, and with only that node a
            // player still can't put someone else undercover.
            assertTrue(has(server.run("as Steve undercover admin"), "[Steve] §cYou don't have permission to do that."));
            assertTrue(has(server.run("as Alex undercover admin Steve"), "[Alex] §cYou don't have permission to do that."));
            assertEquals("§7[Member] Steve§r", server.answer("name Steve"));
            server.run("as Alex undercover admin");
            assertEquals("§c[Admin] Alex§r", server.answer("name Alex"));

            // Both nodes are needed to see ranks; without the undercover node the viewer sees the
            // disguise as the main rank and no Undercover line.
            server.run("powerperms player Steve permissions add global powerperms.player",
                    "powerperms player Steve permissions add global powerperms.player.rank");
            List<String> out = server.run("as Steve powerperms player Alex rank");
            assertTrue(out.contains("[Steve] §aMain rank: §2admin"));
            assertFalse(has(out, "Undercover"));
            // With powerperms.player.rank.undercover the real main rank is shown and the disguise
            // is listed on its own line.
            server.run("powerperms player Steve permissions add global powerperms.player.rank.undercover");
            out = server.run("as Steve powerperms player Alex rank");
            assertTrue(out.contains("[Steve] §aMain rank: §2default"));
            assertTrue(out.contains("[Steve] §aUndercover: admin"));
        }
    }

    @Test
    void transferMovesToAnOnlineTarget() throws Exception {
        try (TestServer server = new TestServer()) {
            // The source gets a main rank, a timed rank, a prefix, a world suffix, a build value,
            // and global and world permissions, so each kind of data is checked after the move.
            server.run("join Steve", "join Alex",
                    "powerperms player Steve rank admin",
                    "powerperms player Steve rank default 1h",
                    "powerperms player Steve prefix global &6[VIP]",
                    "powerperms player Steve suffix world world &e!",
                    "powerperms player Steve build global false",
                    "powerperms player Steve permissions add global fly.use",
                    "powerperms player Steve permissions add world world_nether nether.use");
            assertTrue(has(server.run("transfer Steve Alex"), "§aThe data has been transferred."));
            // The online target shows the moved prefix, suffix, node and build value at once,
            // without rejoining.
            assertEquals("§6[VIP]Alex§e!", server.answer("name Alex"));
            assertEquals("true", server.answer("perm Alex fly.use"));
            assertEquals("cancelled", server.answer("build Alex place"));
            // The main rank stays admin even though the timed default rank was set later; the
            // timed one is stored under temp-ranks as one entry.
            assertTrue(server.run("powerperms player Alex rank").contains("§aMain rank: §2admin"));
            ConfigurationSection alex = player(server, "Alex");
            assertEquals("admin", alex.getString("rank"));
            assertEquals(1, alex.getConfigurationSection("temp-ranks").getKeys(false).size());
            assertEquals("&6[VIP]", alex.getString("global.prefix"));
            assertEquals("&e!", alex.getString("worlds.world.suffix"));
            assertEquals(false, alex.get("global.build"));
            assertEquals(List.of("fly.use"), alex.getStringList("global.permissions"));
            assertEquals(List.of("nether.use"), alex.getStringList("worlds.world_nether.permissions"));
            // Without -c the source's stored section is left with no keys at all.
            assertTrue(player(server, "Steve").getKeys(false).isEmpty());
            // After rejoining, the source has lost the moved node and falls back to the default
            // rank's name.
            server.run("quit Steve", "join Steve");
            assertEquals("false", server.answer("perm Steve fly.use"));
            assertEquals("§7[Member] Steve§r", server.answer("name Steve"));
        }
    }

    @Test
    void transferCopiesToAnOfflineTargetAndChecksItsArguments() throws Exception {
        try (TestServer server = new TestServer()) {
            server.run("join Steve", "join Alex", "quit Alex",
                    "powerperms player Steve rank admin", "powerperms player Steve permissions add global fly.use");
            // -c copies to an offline target, and both stored sections then hold the admin rank.
            assertTrue(has(server.run("transfer Steve Alex -c"), "§aThe data has been transferred."));
            assertEquals("admin", player(server, "Steve").getString("rank"));
            assertEquals("admin", player(server, "Alex").getString("rank"));
            server.run("join Alex");
            // The copy takes effect when the target joins, and the source keeps its own fly.use.
            assertEquals("true", server.answer("perm Alex server.kick"));
            assertEquals("true", server.answer("perm Alex fly.use"));
            assertEquals("true", server.answer("perm Steve fly.use"));
            // A missing target, an unknown flag and an extra word after -c each print the usage
            // line.
            for (String bad : new String[] {"transfer Steve", "transfer Steve Alex -x", "transfer Steve Alex -c x"})
                assertTrue(has(server.run(bad), "§cUsage: /transfer <player> <target> [-c]"), bad);
        }
    }

    @Test
    void aCopiedTargetChangesOnlyItsOwnData() throws Exception {
        try (TestServer server = new TestServer()) {
            server.run("join Steve", "join Alex", "powerperms player Steve rank admin",
                    "powerperms player Steve prefix global &6[VIP]");
            // A player without powerperms.transfer is refused and gains nothing from the attempt.
            assertTrue(has(server.run("as Alex transfer Steve Alex -c"), "[Alex] §cYou don't have permission to run this command."));
            assertEquals("false", server.answer("perm Alex server.kick"));
            server.run("powerperms player Alex permissions add global powerperms.transfer", "as Alex transfer Steve Alex -c");
            assertEquals("true", server.answer("perm Alex server.kick"));
            // Changing the copy's rank and prefix afterwards must not reach the source, neither in
            // memory nor in the file.
            server.run("powerperms player Alex rank default", "powerperms player Alex prefix global &1X");
            assertEquals("§1XAlex§r", server.answer("name Alex"));
            assertEquals("false", server.answer("perm Alex server.kick"));
            assertEquals("§6[VIP]Steve§r", server.answer("name Steve"));
            ConfigurationSection steve = player(server, "Steve");
            assertEquals("admin", steve.getString("rank"));
            assertEquals("&6[VIP]", steve.getString("global.prefix"));
            assertEquals("&1X", player(server, "Alex").getString("global.prefix"));
        }
    }

    @Test
    void tabFollowsTheSendersPermissions() throws Exception {
        try (TestServer server = new TestServer()) {
            server.run("join Steve", "join Alex");
            // For the console, nick's first argument offers off and reset, and its second offers
            // the online players.
            assertEquals("[off, reset]", server.answer("tab console nick "));
            assertEquals("[Steve, Alex]", server.answer("tab console nick x "));
            // Completion filters by the typed start, so "a" keeps the admin rank and "A" keeps the
            // one player whose name starts with it.
            assertEquals("[admin]", server.answer("tab console undercover a"));
            assertEquals("[Alex]", server.answer("tab console undercover admin A"));
            assertEquals("[Steve]", server.answer("tab console transfer S"));
            assertEquals("[-c]", server.answer("tab console transfer Steve Alex "));
            // A player with no nodes gets an empty list at every position of all three commands.
            for (String line : new String[] {"nick ", "nick x ", "undercover ", "undercover admin ", "transfer ", "transfer Steve "})
                assertEquals("[]", server.answer("tab Alex " + line), line);
            server.run("powerperms player Alex permissions add global powerperms.nick",
                    "powerperms player Alex permissions add global powerperms.undercover");
            // The own-use nodes open the first argument only; the target position stays empty, and
            // undercover also offers reset, off and none after the ranks.
            assertEquals("[off, reset]", server.answer("tab Alex nick "));
            assertEquals("[]", server.answer("tab Alex nick x "));
            assertEquals("[default, admin, reset, off, none]", server.answer("tab Alex undercover "));
            assertEquals("[]", server.answer("tab Alex undercover admin "));
            server.run("powerperms player Alex permissions add global powerperms.transfer");
            // powerperms.transfer lets the player complete both online names.
            assertEquals("[Steve, Alex]", server.answer("tab Alex transfer "));
        }
    }
}
