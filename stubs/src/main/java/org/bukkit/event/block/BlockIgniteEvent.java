// Stand-in for Bukkit's BlockIgniteEvent: only the player who causes it is kept (null for lava,
// lightning or spread).
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class BlockIgniteEvent extends CancellableEvent {
    private final Player player;

    public BlockIgniteEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
