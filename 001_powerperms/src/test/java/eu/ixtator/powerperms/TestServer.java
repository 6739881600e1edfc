package eu.ixtator.powerperms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_0_R1.CraftServer;

/**
 * Test harness: the Bukkit stand-in started in the test's JVM with the real plugin classes (each
 * start loads them afresh), in a temporary server folder.
 */
public class TestServer implements AutoCloseable {
    public final File folder;
    private final boolean wildcards;
    private CraftServer server;

    public TestServer(boolean wildcards, Map<String, Object> config) throws IOException {
        this.folder = Files.createTempDirectory("server").toFile();
        this.wildcards = wildcards;
        // Overrides are merged into the jar's config.yml and written to the plugin folder before
        // start, so the plugin reads them at its first load.
        if (!config.isEmpty()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new java.io.InputStreamReader(resource("config.yml")));
            config.forEach(yaml::set);
            yaml.save(config());
        }
        start();
    }

    public TestServer() throws IOException {
        this(false, Collections.emptyMap());
    }

    private static InputStream resource(String name) {
        return TestServer.class.getClassLoader().getResourceAsStream(name);
    }

    public File config() {
        return new File(folder, "plugins/PowerPerms/config.yml");
    }

    public void start() throws IOException {
        List<URL> plugins = new ArrayList<>();
        // Every plugin.yml on the test class path is checked. A plugin.yml without a name throws
        // here.
        for (URL url : Collections.list(TestServer.class.getClassLoader().getResources("plugin.yml"))) {
            String name = YamlConfiguration.loadConfiguration(new java.io.InputStreamReader(url.openStream())).getString("name");
            if (name.equals("PowerPerms") || (wildcards && name.equals("PowerPermsWildcards")))
                plugins.add(new URL(url.toString().substring(0, url.toString().length() - "plugin.yml".length())));
        }
        server = CraftServer.start(folder, plugins);
        server.drain();
    }

    public void restart() throws IOException {
        // The same folder is reused, so files written in the previous run carry over.
        server.stop();
        start();
    }

    /** Runs console lines one after another, letting the scheduler settle after each; returns what was printed. */
    public List<String> run(String... lines) {
        // Drops output left from start-up or earlier calls, so only these lines' output is
        // returned.
        server.takeOutput();
        for (String line : lines) {
            server.command(line);
            server.drain();
        }
        return server.takeOutput();
    }

    /** The last line printed by one console line, e.g. the answer of "perm Steve node". */
    public String answer(String line) {
        List<String> out = run(line);
        // Null when the line printed nothing.
        return out.isEmpty() ? null : out.get(out.size() - 1);
    }

    public static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Override
    public void close() {
        server.stop();
    }
}
