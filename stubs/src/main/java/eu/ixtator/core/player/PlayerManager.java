// Stand-in for the maker's core library: the online players of a plugin, keyed by UUID, and the
// plugin's default language.
package eu.ixtator.core.player;

import eu.ixtator.core.TaigaPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class PlayerManager<T extends LanguagePlayer> {

    private final Language language;
    private final Map<UUID, T> players = new ConcurrentHashMap<>();

    public PlayerManager(TaigaPlugin plugin) {
        this.language = new Language(plugin);
    }

    public Language getDefaultLanguage() {
        return language;
    }

    public void registerPlayer(T player) {
        if (player != null && player.getPlayer() != null)
            players.put(player.getPlayer().getUniqueId(), player);
    }

    public T getPlayer(Player player) {
        return player == null ? null : players.get(player.getUniqueId());
    }

    public Collection<T> getPlayers() {
        return new ArrayList<>(players.values());
    }

    public T unregisterPlayer(Player player) {
        return player == null ? null : players.remove(player.getUniqueId());
    }
}
