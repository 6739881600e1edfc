package eu.ixtator.powerperms.events;

import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.permissible.OfflinePermissiblePlayer;
import eu.ixtator.powerperms.permissible.PermissiblePlayer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Bukkit listener that loads a joining player's permission data and registers it.
 */
public class PlayerJoin implements Listener {

    private Main plugin = Main.getPlugin(Main.class);

    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Registration happens inside the callback, so the player is only registered after loading
        // completes; the result is cast to PermissiblePlayer, which fails if another type is
        // delivered. A player who quit meanwhile is not registered; his load is closed instead.
        OfflinePermissiblePlayer.load(player, DataCallback.of(permissible -> {
            if (player.isOnline()) plugin.getPlayerManager().registerPlayer((PermissiblePlayer) permissible);
            else ((PermissiblePlayer) permissible).close();
        }));
    }
}
