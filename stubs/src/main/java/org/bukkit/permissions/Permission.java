// Stand-in for Bukkit's Permission: a named permission node.
package org.bukkit.permissions;

public abstract class Permission {
    public abstract String getName();
}
