// Stand-in for Bukkit's CauldronLevelChangeEvent: only the entity that changes it is kept (may be null).
package org.bukkit.event.block;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class CauldronLevelChangeEvent extends Event implements Cancellable {
    private final Entity entity;
    private boolean cancelled;

    public CauldronLevelChangeEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
