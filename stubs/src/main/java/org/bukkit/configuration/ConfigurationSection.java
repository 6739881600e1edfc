// Stand-in for Bukkit's ConfigurationSection: values under dotted paths, written from the callers.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    List<String> getStringList(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);
}
