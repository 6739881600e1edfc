// Stand-in for Bukkit's EventPriority: handlers run from LOWEST to MONITOR.
package org.bukkit.event;

public enum EventPriority {
    /**
     * Bukkit also has HIGH and HIGHEST between NORMAL and MONITOR.
     */
    LOWEST, LOW, NORMAL, MONITOR
}
