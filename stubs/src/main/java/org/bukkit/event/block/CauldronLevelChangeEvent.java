// Stand-in for Bukkit's CauldronLevelChangeEvent: only the entity that changes it is kept (may be null).
package org.bukkit.event.block;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class CauldronLevelChangeEvent extends CancellableEvent {
    private final Entity entity;

    public CauldronLevelChangeEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
