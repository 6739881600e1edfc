// Stand-in for Bukkit's Event: base of everything passed to @EventHandler methods.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
