// Stand-in for Bukkit's PermissionAttachment: nodes (lower case) set true or false by one plugin.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Checks the plugin but, unlike Bukkit's class, stores neither it nor a permissible.
 */
public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin) {
        if (plugin == null)
            throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled())
            throw new IllegalArgumentException("Plugin " + plugin.getName() + " is disabled");
    }

    public synchronized void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
    }

    synchronized Boolean get(String lowerName) {
        return permissions.get(lowerName);
    }
}
