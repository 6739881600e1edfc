// Stand-in for Bukkit's Entity: something in a world.
package org.bukkit.entity;

import org.bukkit.World;

public interface Entity {
    World getWorld();
}
