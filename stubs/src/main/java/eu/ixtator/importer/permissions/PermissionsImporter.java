// Stand-in for the maker's importer library: what a permissions plugin offers other plugins
// (ranks, prefixes, suffixes, permissions of any player, online or not), and the registry of them.
package eu.ixtator.importer.permissions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import eu.ixtator.importer.ImporterCallback;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public interface PermissionsImporter {
    void getRank(OfflinePlayer player, ImporterCallback<String> callback);

    @Deprecated
    void getRanks(OfflinePlayer player, ImporterCallback<List<String>> callback);

    void getPrefix(OfflinePlayer player, ImporterCallback<String> callback);

    void getPrefix(OfflinePlayer player, String world, ImporterCallback<String> callback);

    @Deprecated
    void getPrefix(OfflinePlayer player, String world, String ladder, ImporterCallback<String> callback);

    void getSuffix(OfflinePlayer player, ImporterCallback<String> callback);

    void getSuffix(OfflinePlayer player, String world, ImporterCallback<String> callback);

    @Deprecated
    void getSuffix(OfflinePlayer player, String world, String ladder, ImporterCallback<String> callback);

    void hasPermission(OfflinePlayer player, String permission, ImporterCallback<Boolean> callback);

    void hasPermission(OfflinePlayer player, String permission, String world, ImporterCallback<Boolean> callback);

    /** Registers the plugin's importer (a later registration of the same plugin replaces it). */
    static void register(Plugin plugin, PermissionsImporter importer) {
        Registry.IMPORTERS.put(plugin, importer);
    }

    /** The importer of the loaded plugin with that name, or null. */
    static PermissionsImporter get(String pluginName) {
        if (Bukkit.getServer() == null)
            return null;
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        return plugin == null ? null : Registry.IMPORTERS.get(plugin);
    }

    /** The registered importers, by plugin (weakly, so plugins of stopped servers go away). */
    final class Registry {
        private static final Map<Plugin, PermissionsImporter> IMPORTERS = Collections.synchronizedMap(new WeakHashMap<>());

        private Registry() {
        }
    }
}
