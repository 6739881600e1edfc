// Stand-in for Bukkit's Configuration: a root section with options.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    ConfigurationOptions options();
}
