// Stand-in for the maker's core library: a callback that holds a result and delivers it to
// onCall on the server's main thread (directly when already there).
package eu.ixtator.core.utils;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class DataCallback<T> {

    // The plugin whose scheduler slot delivers results; set by TaigaPlugin's constructor.
    private static volatile Plugin schedulingPlugin;

    private volatile T result;

    public DataCallback() {
    }

    public abstract void onCall(T value);

    public static void setPlugin(Plugin plugin) {
        schedulingPlugin = plugin;
    }

    public static <T> DataCallback<T> of(Consumer<T> consumer) {
        return new DataCallback<T>() {
            @Override
            public void onCall(T value) {
                consumer.accept(value);
            }
        };
    }

    public static <T> DataCallback<T> blank() {
        return new DataCallback<T>() {
            @Override
            public void onCall(T value) {
            }
        };
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void sync() {
        deliver();
    }

    public void call() {
        deliver();
    }

    private void deliver() {
        Plugin plugin = schedulingPlugin;
        if (Bukkit.isPrimaryThread() || plugin == null)
            onCall(result);
        else
            Bukkit.getScheduler().runTask(plugin, () -> onCall(result));
    }
}
