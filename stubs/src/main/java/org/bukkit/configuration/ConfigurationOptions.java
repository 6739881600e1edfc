// Stand-in for Bukkit's ConfigurationOptions: only copyDefaults, which has nothing to copy (no
// configuration here has defaults).
package org.bukkit.configuration;

public class ConfigurationOptions {
    public ConfigurationOptions copyDefaults(boolean value) {
        // Bukkit records the flag; this stub ignores it.
        return this;
    }
}
