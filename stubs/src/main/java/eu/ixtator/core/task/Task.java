// Stand-in for the maker's core library: runs run(name) at given dates on the server's scheduler
// and cancels all it scheduled on cancel().
package eu.ixtator.core.task;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public abstract class Task {

    private final List<BukkitTask> scheduled = new ArrayList<>();

    public abstract void run(String name);

    public void add(Plugin plugin, String name, boolean async, Date date) {
        long ticks = Math.max(1L, (date.getMillis() - System.currentTimeMillis() + 49L) / 50L);
        BukkitTask[] self = new BukkitTask[1];
        Runnable runnable = () -> {
            synchronized (scheduled) {
                scheduled.remove(self[0]);
            }
            run(name);
        };
        synchronized (scheduled) {
            self[0] = async ? Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, runnable, ticks)
                    : Bukkit.getScheduler().runTaskLater(plugin, runnable, ticks);
            scheduled.add(self[0]);
        }
    }

    public void cancel() {
        synchronized (scheduled) {
            scheduled.forEach(BukkitTask::cancel);
            scheduled.clear();
        }
    }
}
