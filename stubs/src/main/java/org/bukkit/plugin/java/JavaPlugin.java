// Stand-in for Bukkit's JavaPlugin: a plugin's main class, made by JavaPluginManager with the
// plugin's own class loader (which registers it at construction, for getPlugin(Class)).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private final JavaPluginManager.PluginClassLoader loader;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Server server;
    private volatile boolean enabled;
    private Logger logger;

    public JavaPlugin() {
        ClassLoader cl = getClass().getClassLoader();
        if (!(cl instanceof JavaPluginManager.PluginClassLoader))
            throw new IllegalStateException("JavaPlugin requires " + JavaPluginManager.PluginClassLoader.class.getName());
        loader = (JavaPluginManager.PluginClassLoader) cl;
        loader.initialize(this);
        description = loader.description;
        dataFolder = loader.dataFolder;
        server = loader.manager.getServer();
    }

    /** The plugin that provides the class, usable from the plugin's own constructor and onEnable. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        ClassLoader cl = clazz.getClassLoader();
        if (!(cl instanceof JavaPluginManager.PluginClassLoader))
            throw new IllegalArgumentException(clazz + " is not provided by " + JavaPluginManager.PluginClassLoader.class);
        JavaPlugin plugin = ((JavaPluginManager.PluginClassLoader) cl).plugin;
        if (plugin == null)
            throw new IllegalStateException("Cannot get plugin for " + clazz + " from a static initializer");
        if (!clazz.isInstance(plugin))
            throw new IllegalArgumentException(clazz + " does not extend " + plugin.getClass());
        return clazz.cast(plugin);
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Sets the state first, then calls onEnable or onDisable. */
    final void setEnabled(boolean value) {
        if (enabled != value) {
            enabled = value;
            if (value)
                onEnable();
            else
                onDisable();
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** Lines go to the server console as "[<name>] <text>" (WARN / ERROR before the text for those levels). */
    public synchronized Logger getLogger() {
        if (logger == null) {
            Logger l = Logger.getAnonymousLogger();
            l.setUseParentHandlers(false);
            l.addHandler(new Handler() {
                private final Formatter formatter = new SimpleFormatter();

                @Override
                public void publish(LogRecord record) {
                    if (!isLoggable(record))
                        return;
                    String level = record.getLevel() == Level.SEVERE ? "ERROR " : record.getLevel() == Level.WARNING ? "WARN " : "";
                    server.getConsoleSender().sendMessage("[" + getName() + "] " + level + formatter.formatMessage(record));
                    if (record.getThrown() != null)
                        record.getThrown().printStackTrace();
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
            logger = l;
        }
        return logger;
    }

    /** A resource of the plugin's own jar or directory, or null. */
    public InputStream getResource(String filename) {
        URL url = loader.getResource(filename);
        if (url == null)
            return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public PluginCommand getCommand(String name) {
        return loader.manager.getCommand(this, name);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
