/*
 * Runs the plugin's SQL storage end to end on a TestServer. jobs drives a fixed script of player
 * commands on one backend, restarts, checks names, permissions, build answers and listings,
 * removes everything, restarts again, and finally reads the tables directly over JDBC. The helpers
 * derive offline UUIDs, pull raw dates out of command output so later removals can name the exact
 * temporary entry, and run batches of SQL. The other tests seed bad rows or an older table layout
 * before the plugin reads them, and check that an unreachable database server disables the plugin.
 */
package eu.ixtator.powerperms;

import static eu.ixtator.powerperms.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.ixtator.core.utils.DataCallback;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_0_R1.CraftServer;
import org.junit.jupiter.api.Test;

/** SQLite, MySQL (Connector/J) and MariaDB store and load what the commands change. */
class SqlStorageTest {

    /**
     * Read once when the class loads. mariadb() and the cleanup in jobs take host, port, user,
     * password and database from this section, so the mysql and mariadb runs both use this one
     * server.
     */
    static final ConfigurationSection MARIADB = YamlConfiguration.loadConfiguration(new InputStreamReader(
            SqlStorageTest.class.getClassLoader().getResourceAsStream("config.yml"))).getConfigurationSection("mariadb");

    /** A connection to the MariaDB server of the settings (config.yml), to that database ("" for none). */
    static Connection mariadb(String database) throws SQLException {
        // An empty database name gives a URL ending in a slash, which means a connection with no
        // database selected; structureMigratesTheOlderLayout uses that to create and drop its own
        // database.
        return DriverManager.getConnection("jdbc:mariadb://" + MARIADB.getString("host") + ":" + MARIADB.getInt("port")
                + "/" + database, MARIADB.getString("user"), MARIADB.getString("password"));
    }

    static String uuid(String name) {
        // A name-based (MD5, version 3) UUID of "OfflinePlayer:" plus the name, the form
        // offline-mode servers give a player, so rows can be found and deleted by their uuid
        // column without asking the server.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The raw date (yyyyMMddHHmmss) of the first "yyyy-MM-dd HH:mm:ss" printed. */
    static String date(List<String> out) {
        // The lines are joined so one search covers all the output; only the first match counts,
        // so each caller runs a command that prints a single date.
        Matcher m = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d").matcher(String.join("\n", out));
        assertTrue(m.find(), out.toString());
        // Dropping every non-digit turns YYYY-MM-DD hh:mm:ss into YYYYMMDDhhmmss, the form the "-r
        // <date>" removals take.
        return m.group().replaceAll("\\D", "");
    }

    static void exec(Connection c, String... statements) throws SQLException {
        // One Statement runs every string in order; the first failing statement throws and leaves
        // the rest unrun, and try-with-resources closes the Statement either way.
        try (Statement s = c.createStatement()) {
            for (String sql : statements)
                s.execute(sql);
        }
    }

    /** The jobs on one backend; players named prefix + steve, alex, bob, carl. */
    static void jobs(String storage, String p) throws Exception {
        // The prefix keeps each backend's players apart ("Sql", "Mysql", "Maria"), since the mysql
        // and mariadb runs store into the same database.
        String s = p + "steve", a = p + "alex", b = p + "bob", c = p + "carl";
        String ps = "powerperms player " + s + " ", pa = "powerperms player " + a + " ";
        try (TestServer server = new TestServer(false, Map.of("storage", storage))) {
            if (!storage.equals("sqlite")) // the shared database `test`: drop what an earlier run stored
                try (Connection db = mariadb(MARIADB.getString("database"))) {
                    // Five tables times four players gives twenty DELETEs; the table name is
                    // concatenated because JDBC can bind only values, while the uuid is bound as a
                    // parameter.
                    for (String table : new String[] {"players", "prefixes", "suffixes", "build", "permissions"})
                        for (String name : new String[] {s, a, b, c})
                            try (PreparedStatement st = db.prepareStatement("DELETE FROM powerperms_" + table + " WHERE uuid = ?")) {
                                st.setString(1, uuid(name));
                                st.executeUpdate();
                            }
                }
            // s holds admin as the main rank before the temporary default rank is added, so the
            // listing can show both.
            server.run("join " + s, ps + "rank admin");
            // The expiry printed for the temporary rank is kept and passed back to "rank -r"
            // later, to remove exactly that entry.
            String rank = date(server.run(ps + "rank default 1h"));
            server.run(ps + "prefix global &6[P]", ps + "prefix world world_nether &5[W]");
            String suffix = date(server.run(ps + "suffix global &1S 1h"));
            server.run(ps + "build global false");
            String build = date(server.run(ps + "build world world_nether true 1h"));
            // -n.x is stored as a negated node and t.x as a temporary one; w.x exists only in
            // world_nether.
            server.run(ps + "permissions add global a.b", ps + "permissions add world world_nether w.x",
                    ps + "permissions add global -n.x", ps + "permissions add global t.x 1h");
            // an offline player, and a mistake that stores nothing
            server.run(pa + "rank admin", pa + "prefix global &2[A]", pa + "permissions add world world_nether a.x");
            // The unknown rank is refused with a message, so a keeps admin, which c later receives
            // through the move.
            assertTrue(has(server.run(pa + "rank nosuch"), "That rank does not exist."));

            // Everything below runs after a restart and fresh joins, so the values checked are the
            // ones read back from the backend.
            server.restart();
            server.run("join " + s, "join " + a);
            List<String> ranks = server.run(ps + "rank", ps + "suffix", ps + "build");
            assertTrue(has(ranks, "Main rank: §2admin") && has(ranks, "Temporary rank: §2default")
                    && has(ranks, "Temporary suffix: §2§1S") && has(ranks, "Temporary build: §2true"), ranks.toString());
            // In the global view the global prefix and the temporary global suffix frame the name.
            assertEquals("§6[P]" + s + "§1S", server.answer("name " + s));
            // A node written with "-" must answer false once the dash is stripped: n.x is negated,
            // w.x is granted only in world_nether, and server.kick stays false although the main
            // rank is admin, because the temporary default rank is in force.
            for (String node : new String[] {"a.b", "t.x", "-n.x", "-w.x", "-server.kick"})
                assertEquals(node.startsWith("-") ? "false" : "true", server.answer("perm " + s + " " + node.replace("-", "")));
            // Global build was set to false, so placing is cancelled.
            assertEquals("cancelled", server.answer("build " + s + " place"));
            server.run("world " + s + " world_nether", "world " + a + " world_nether");
            // In world_nether the world prefix replaces the global one while the global suffix
            // stays.
            assertEquals("§5[W]" + s + "§1S", server.answer("name " + s));
            assertEquals("true", server.answer("perm " + s + " w.x"));
            // The temporary world build of true overrides the global false.
            assertEquals("allowed", server.answer("build " + s + " place"));
            // a has a prefix but no suffix, so the name ends with a reset code.
            assertEquals("§2[A]" + a + "§r", server.answer("name " + a));
            assertEquals("true", server.answer("perm " + a + " a.x"));

            // transfer: -c copies, without it the source's data is deleted
            server.run("quit " + a, "transfer " + s + " " + b + " -c", "transfer " + s + " " + b + " -c", "transfer " + a + " " + c, "join " + b, "join " + c, "join " + a);
            // b received s's prefix, suffix and permissions by copy.
            assertEquals("§6[P]" + b + "§1S", server.answer("name " + b));
            assertEquals("true", server.answer("perm " + b + " a.b"));
            assertEquals("§2[A]" + c + "§r", server.answer("name " + c));
            // c received a's admin rank through the move, so server.kick is granted.
            assertEquals("true", server.answer("perm " + c + " server.kick"));
            // Without -c the move left a with the default rank and its member prefix.
            assertEquals("§7[Member] " + a + "§r", server.answer("name " + a));
            assertEquals("false", server.answer("perm " + a + " server.kick"));

            // The temporary entries are removed by the dates captured earlier; the main values are
            // removed without a date.
            server.run(ps + "rank -r " + rank, ps + "rank -r", ps + "prefix global -r", ps + "prefix world world_nether -r",
                    ps + "suffix global -r " + suffix, ps + "build global -r", ps + "build world world_nether -r " + build,
                    ps + "permissions remove world world_nether w.x", ps + "permissions remove global a.b");
            // The removal of a.b takes effect at once, before any restart.
            assertEquals("false", server.answer("perm " + s + " a.b"));

            server.restart();
            server.run("join " + s, "world " + s + " world_nether");
            ranks = server.run(ps + "rank", ps + "suffix", ps + "build");
            // Removing the main rank leaves default, and no temporary rank, suffix or build
            // remains.
            assertTrue(has(ranks, "Main rank: §2default") && has(ranks, "Temporary rank: §2None")
                    && !has(ranks, "Temporary suffix: §2§1S") && !has(ranks, "Temporary build: §2true"), ranks.toString());
            assertEquals("§7[Member] " + s + "§r", server.answer("name " + s));
            assertEquals("false", server.answer("perm " + s + " w.x"));
            // With both build entries gone, placing falls back to allowed.
            assertEquals("allowed", server.answer("build " + s + " place"));
            assertEquals("false", server.answer("perm " + s + " a.b"));

            // rows of a NULL date or world are replaced: the main rank, a global prefix (also by the transfer to b), the global permissions
            Object main = Bukkit.getPluginManager().getPlugin("PowerPerms"), data = main.getClass().getMethod("getDataManager").invoke(main);
            // A null world stands for the global scope; a.b is written directly and then added
            // again by the command below, on top of the main rank and the global prefix being set
            // once more.
            data.getClass().getMethod("setPermissions", UUID.class, String.class, List.class, DataCallback.class)
                    .invoke(data, UUID.fromString(uuid(s)), null, List.of("a.b"), DataCallback.blank());
            server.run("name " + s, ps + "rank admin", ps + "prefix global &6[P]", ps + "permissions add global a.b");
            List<String> global = new ArrayList<>();
            data.getClass().getMethod("getPermissions", UUID.class, String.class, DataCallback.class)
                    .invoke(data, UUID.fromString(uuid(s)), null, DataCallback.<List<String>>of(global::addAll));
            server.run("name " + s);
            // Only one a.b comes back, so the direct write and the command did not leave two
            // global entries.
            assertEquals(List.of("a.b"), global);
            // SQLite is opened as the plugin's own file under the server folder; the other
            // backends use the shared database.
            try (Connection db = storage.equals("sqlite") ? DriverManager.getConnection("jdbc:sqlite:" + new File(server.folder,
                    "plugins/PowerPerms/powerperms.db")) : mariadb(MARIADB.getString("database")); Statement st = db.createStatement();
                    ResultSet rs = st.executeQuery("SELECT (SELECT COUNT(*) FROM powerperms_players WHERE uuid = '" + uuid(s) + "' AND date IS NULL),"
                    + " (SELECT COUNT(*) FROM powerperms_prefixes WHERE uuid IN ('" + uuid(s) + "', '" + uuid(b) + "') AND world IS NULL AND date IS NULL)")) {
                assertTrue(rs.next());
                // The expected "1 2": one NULL-dated main-rank row for s although the rank was set
                // twice, and one global NULL-dated prefix for each of s and b.
                assertEquals("1 2", rs.getInt(1) + " " + rs.getInt(2));
            }
        }
    }

    @Test
    void sqliteStoresAndLoads() throws Exception {
        jobs("sqlite", "Sql");
    }

    @Test
    void mysqlStoresAndLoads() throws Exception {
        // The mysql storage reaches the same server as mariadb, as the cleanup in jobs connects
        // through mariadb().
        jobs("mysql", "Mysql");
    }

    @Test
    void mariadbStoresAndLoads() throws Exception {
        jobs("mariadb", "Maria");
    }

    @Test
    void loadingDropsUnparsableDatesAndReadsNullWorldsAndValues() throws Exception {
        try (TestServer server = new TestServer(false, Map.of("storage", "sqlite"))) {
            String u = "'" + uuid("Sqldave") + "'";
            // The rows go into tables the plugin has already created at start and are in place
            // before Sqldave joins, so that join reads them.
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(server.folder, "plugins/PowerPerms/powerperms.db"))) {
                // Three player rows: a main rank with a NULL date, a temporary admin with a date
                // that fails to parse, and a temporary rank nosuch with a well-formed date. Four
                // prefix rows: a global &3[N] with no date, one dated 1234, a NULL prefix with a
                // well-formed date and a NULL prefix for world_nether.
                exec(c, "INSERT INTO powerperms_players (uuid, name, `rank`, date) VALUES (" + u + ", 'Sqldave', 'admin', NULL),"
                        + " (" + u + ", 'Sqldave', 'admin', 20261399000000), (" + u + ", 'Sqldave', 'nosuch', 20991231235959)",
                        "INSERT INTO powerperms_prefixes (uuid, prefix, date, world) VALUES (" + u + ", '&3[N]', NULL, NULL),"
                        + " (" + u + ", '&4[X]', 1234, NULL), (" + u + ", NULL, 20991231235959, NULL), (" + u + ", NULL, NULL, 'world_nether')");
                List<String> out = server.run("join Sqldave", "powerperms player Sqldave rank");
                // Both bad dates are reported while loading.
                assertTrue(has(out, "Invalid date for player") && has(out, "Invalid date 1234"), out.toString());
                // The nosuch entry is skipped, so no temporary rank shows.
                assertTrue(has(out, "Main rank: §2admin") && has(out, "Temporary rank: §2None"), out.toString());
                // Neither the NULL-valued temporary prefix nor the NULL world prefix replaces
                // &3[N], in the global view or in world_nether.
                assertEquals("§3[N]Sqldave§r", server.answer("name Sqldave"));
                server.run("world Sqldave world_nether");
                assertEquals("§3[N]Sqldave§r", server.answer("name Sqldave"));
                // unparsable dates are deleted; a temporary rank of an unknown rank is skipped but kept
                try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT (SELECT COUNT(*) FROM powerperms_players),"
                        + " (SELECT COUNT(*) FROM powerperms_prefixes WHERE date = 1234)")) {
                    assertTrue(rs.next());
                    // Three rows minus the one with the unparsable date leaves two; the nosuch row
                    // is kept.
                    assertEquals(2, rs.getInt(1));
                    // The row dated 1234 was deleted from the table.
                    assertEquals(0, rs.getInt(2));
                }
            }
        }
    }

    /**
     * Used in the older layout as the date half of "date:value" strings in the temp_* columns.
     */
    static final String DATE = "20991231235959";

    /** Tables of the older layout: prefix, suffix and build in the players table, temp_* columns. */
    static void olderLayout(Connection c, boolean sqlite) throws SQLException {
        // The same id column on both engines: SQLite fills an INTEGER primary key on its own,
        // while MariaDB needs AUTO_INCREMENT.
        String id = "id INTEGER NOT NULL" + (sqlite ? ", " : " AUTO_INCREMENT, "), u = "'" + uuid("Sqlmigrant") + "'";
        // In this layout the global prefix, suffix and build sit in the players row, temporary
        // values are "date:value" strings, and the prefix, suffix and build tables require a
        // world. One player gets a global prefix and suffix, build off, a temporary default rank,
        // a world prefix with a temporary one, world build on and one global permission.
        exec(c, "CREATE TABLE powerperms_players ( uuid VARCHAR(64) NOT NULL, name VARCHAR(32) NOT NULL, `rank` VARCHAR(32) NOT NULL,"
                + " prefix VARCHAR(32) NULL, suffix VARCHAR(32) NULL, build BOOLEAN NULL, temp_rank VARCHAR(64) NULL, PRIMARY KEY (uuid) )",
                "CREATE TABLE powerperms_prefixes ( " + id + "uuid VARCHAR(64) NOT NULL, prefix VARCHAR(32) NOT NULL,"
                + " temp_prefix VARCHAR(64) NULL, world VARCHAR(32) NOT NULL, PRIMARY KEY (id) )",
                "CREATE TABLE powerperms_suffixes ( " + id + "uuid VARCHAR(64) NOT NULL, suffix VARCHAR(32) NOT NULL,"
                + " temp_suffix VARCHAR(64) NULL, world VARCHAR(32) NOT NULL, PRIMARY KEY (id) )",
                "CREATE TABLE powerperms_build ( " + id + "uuid VARCHAR(64) NOT NULL, build BOOLEAN NOT NULL,"
                + " temp_build VARCHAR(32) NULL, world VARCHAR(32) NOT NULL, PRIMARY KEY (id) )",
                "CREATE TABLE powerperms_permissions ( " + id + "uuid VARCHAR(64) NOT NULL, permission VARCHAR(64) NOT NULL,"
                + " world VARCHAR(32) NULL, PRIMARY KEY (id) )",
                "INSERT INTO powerperms_players VALUES (" + u + ", 'Sqlmigrant', 'admin', '&6[G]', '&1g', 0, '" + DATE + ":default')",
                "INSERT INTO powerperms_prefixes (uuid, prefix, temp_prefix, world) VALUES (" + u + ", '&5[W]', '" + DATE + ":&4[T]', 'world_nether')",
                "INSERT INTO powerperms_build (uuid, build, temp_build, world) VALUES (" + u + ", 1, NULL, 'world_nether')",
                "INSERT INTO powerperms_permissions (uuid, permission, world) VALUES (" + u + ", 'a.b', NULL)");
    }

    /**
     * The checks trace the seeded row: admin with a temporary default, the &6[G] prefix with the
     * &1g suffix, build 0 cancelled and a.b granted globally; in world_nether the temporary &4[T]
     * wins over &5[W] and the world build of 1 allows placing.
     */
    static void migrated(TestServer server) {
        List<String> out = server.run("join Sqlmigrant", "powerperms player Sqlmigrant rank");
        // The migration must not print an SQL error while the player loads.
        assertFalse(has(out, "SQL error"), out.toString());
        assertTrue(has(out, "Main rank: §2admin") && has(out, "Temporary rank: §2default"), out.toString());
        assertEquals("§6[G]Sqlmigrant§1g", server.answer("name Sqlmigrant"));
        assertEquals("cancelled", server.answer("build Sqlmigrant place"));
        assertEquals("true", server.answer("perm Sqlmigrant a.b"));
        server.run("world Sqlmigrant world_nether");
        assertEquals("§4[T]Sqlmigrant§1g", server.answer("name Sqlmigrant"));
        assertEquals("allowed", server.answer("build Sqlmigrant place"));
    }

    @Test
    void structureMigratesTheOlderLayout() throws Exception {
        // A temporary file outside the server folder, handed to the plugin through sqlite.file.
        File db = Files.createTempFile("older", ".db").toFile();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            // The connection is closed before the server opens the same file.
            olderLayout(c, true);
        }
        try (TestServer server = new TestServer(false, Map.of("storage", "sqlite", "sqlite.file", db.getAbsolutePath()))) {
            migrated(server);
        } finally {
            // The file is deleted even when the checks fail.
            db.delete();
        }
        String name = "powerperms_sqlmigration";
        // Connected without a database so the migration database can be created and later dropped.
        try (Connection c = mariadb("")) {
            // Dropping first clears a database left behind by an earlier aborted run.
            exec(c, "DROP DATABASE IF EXISTS " + name, "CREATE DATABASE " + name);
            try (Connection m = mariadb(name)) {
                olderLayout(m, false);
            }
            try (TestServer server = new TestServer(false, Map.of("storage", "mariadb", "mariadb.database", name))) {
                migrated(server);
            } finally {
                // Dropped in finally through c, which stays open for the whole block.
                exec(c, "DROP DATABASE " + name);
            }
        }
    }

    @Test
    void failedConnectionDisablesThePlugin() throws Exception {
        // Both SQL server backends are started with their port set to 1.
        for (String storage : new String[] {"mysql", "mariadb"})
            try (TestServer server = new TestServer(false, Map.of("storage", storage, storage + ".port", 1))) {
                // takeOutput hands back what the server printed while starting the plugins.
                List<String> start = ((CraftServer) Bukkit.getServer()).takeOutput();
                assertTrue(has(start, "ERROR Couldn't connect to"), start.toString());
                assertFalse(Bukkit.getPluginManager().getPlugin("PowerPerms").isEnabled());
            }
    }
}
