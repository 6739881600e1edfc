// Stand-in for Bukkit's Plugin: the members the callers use.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
