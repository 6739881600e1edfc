// Stand-in for Bukkit's Permission: a named permission node.
package org.bukkit.permissions;

public class Permission {
    private String name;

    public String getName() {
        return name;
    }
}
