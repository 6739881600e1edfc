// Stand-in for the maker's core library: a logger that writes through the plugin's own logger;
// debug lines only when the plugin's config.yml has `debug: true`.
package eu.ixtator.core;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {

    private final TaigaPlugin plugin;

    public Logger(TaigaPlugin plugin) {
        this.plugin = plugin;
    }

    public void debug(String msg) {
        if (plugin.getConfig("config.yml").getBoolean("debug"))
            plugin.getLogger().info("[Debug] " + msg);
    }

    public void info(String msg) {
        plugin.getLogger().info(msg);
    }

    public void notice(String msg) {
        plugin.getLogger().info(msg);
    }

    public void warn(String msg) {
        plugin.getLogger().warning(msg);
    }

    public void error(String msg) {
        plugin.getLogger().severe(msg);
    }

    public void error(String msg, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        plugin.getLogger().severe(msg);
        plugin.getLogger().severe(trace.toString().stripTrailing());
    }
}
