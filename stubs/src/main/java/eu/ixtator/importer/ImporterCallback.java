// Stand-in for the maker's importer library: a callback that answers on the server's main thread.
package eu.ixtator.importer;

import org.bukkit.Bukkit;

public abstract class ImporterCallback<T> {
    public abstract void onCall(T value);

    /** Runs onCall on the main thread (directly when already on it, or when no server runs). */
    public void call(T value) {
        if (Bukkit.getServer() == null || Bukkit.isPrimaryThread())
            onCall(value);
        else
            Bukkit.getScheduler().runTask(null, () -> onCall(value));
    }
}
