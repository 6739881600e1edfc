// Stand-in for Bukkit's Plugin: the members the callers use.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
