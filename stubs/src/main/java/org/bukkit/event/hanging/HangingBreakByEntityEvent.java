// Stand-in for Bukkit's HangingBreakByEntityEvent: a hanging entity broken by another entity.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class HangingBreakByEntityEvent extends Event implements Cancellable {
    private final Hanging hanging;
    private final Entity remover;
    private boolean cancelled;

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

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
