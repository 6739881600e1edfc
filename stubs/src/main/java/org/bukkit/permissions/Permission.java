// Stand-in for Bukkit's Permission: a named permission node.
package org.bukkit.permissions;

public class Permission {
    private final String name;

    public Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Permission{" + name + "}";
    }
}
