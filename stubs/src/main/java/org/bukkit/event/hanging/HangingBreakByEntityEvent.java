// Stand-in for Bukkit's HangingBreakByEntityEvent: a hanging entity broken by another entity.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.event.CancellableEvent;

public class HangingBreakByEntityEvent extends CancellableEvent {
    private final Hanging hanging;
    private final Entity remover;

    public HangingBreakByEntityEvent(Hanging hanging, Entity remover) {
        this.hanging = hanging;
        this.remover = remover;
    }

    /** The hanging entity that breaks. */
    public Hanging getEntity() {
        return hanging;
    }

    public Entity getRemover() {
        return remover;
    }
}
