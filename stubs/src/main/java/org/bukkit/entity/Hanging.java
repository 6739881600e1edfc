// Stand-in for Bukkit's Hanging: an item frame or painting.
package org.bukkit.entity;

public interface Hanging extends Entity {
}
