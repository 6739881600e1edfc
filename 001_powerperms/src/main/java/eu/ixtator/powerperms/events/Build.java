/*
 * Decides whether a player may place or break blocks, ignite, fill or empty buckets, break hanging
 * entities or change cauldron levels, by cancelling or re-allowing the event from BUILD flags.
 * Each handler passes the event and the acting player to onEvent. onEvent reads BUILD options from
 * the player's current rank and from the player, both global and for the player's world.
 * Constructing a Build also registers the nested cauldron listener, so each construction adds
 * another one.
 */
package eu.ixtator.powerperms.events;

import eu.ixtator.core.task.Date;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.option.Option;
import eu.ixtator.powerperms.option.OptionSet;
import eu.ixtator.powerperms.option.OptionType;
import eu.ixtator.powerperms.permissible.PermissiblePlayer;
import eu.ixtator.powerperms.permissible.Rank;

import java.util.Arrays;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;

public class Build implements Listener {
    private final Main plugin;
    
    public Build() {
        plugin = Main.getPlugin(Main.class);
        plugin.getServer().getPluginManager().registerEvents(new CauldronLevelChange(), plugin);
    }
    
    @EventHandler(priority = EventPriority.LOW)
    public final void onBlockPlace(BlockPlaceEvent event) {
        onEvent(event, event.getPlayer());
    }
    
    @EventHandler(priority = EventPriority.LOW)
    public final void onBlockBreak(BlockBreakEvent event) {
        onEvent(event, event.getPlayer());
    }
    
    @EventHandler(priority = EventPriority.LOW)
    public final void onBlockIgnite(BlockIgniteEvent event) {
        // Ignitions not caused by a player report no player and are left untouched.
        if(event.getPlayer() == null) return;
        onEvent(event, event.getPlayer());
    }
    
    @EventHandler(priority = EventPriority.LOW)
    public final void onPlayerBucketFill(PlayerBucketFillEvent event) {
        onEvent(event, event.getPlayer());
    }
    
    @EventHandler(priority = EventPriority.LOW)
    public final void onPlayerBucketEmpty(PlayerBucketEmptyEvent event) {
        onEvent(event, event.getPlayer());
    }
    
    @EventHandler(priority = EventPriority.LOW)
    public final void onHangingBreak(HangingBreakByEntityEvent event) {
        // Hangings broken by entities other than players, such as mobs or arrows, are ignored.
        if(event.getRemover() instanceof Player) onEvent(event, (Player) event.getRemover());
    }
    
    private final class CauldronLevelChange implements Listener {
        @EventHandler(priority = EventPriority.LOW)
        public final void onCauldronLevelChange(CauldronLevelChangeEvent event) {
            if(event.getEntity() == null || !(event.getEntity() instanceof Player)) return;
            onEvent(event, (Player) event.getEntity());
        }
    }
    
    private final void onEvent(Cancellable event, Player bplayer) {
        // Events already cancelled by an earlier listener stay cancelled. The flags below can only
        // cancel or re-allow events that arrive uncancelled.
        if(event.isCancelled()) return;
        
        PermissiblePlayer permissible = plugin.getPermissiblePlayer(bplayer);
        // A player whose join load has not finished has no flags yet; the event stays as it is.
        if(permissible == null) return;
        
        String world = bplayer.getWorld().getName();
        // The soonest-expiring temporary rank, if there is one, replaces the main rank as the
        // source of rank flags.
        Map.Entry<Date, Rank> entry = permissible.getRanks().getNextTemp();
        OptionSet<Boolean> rank = (entry == null ? permissible.getRanks().getMain() : entry.getValue()).getOptions(OptionType.BUILD);
        OptionSet<Boolean> player = permissible.getOptions(OptionType.BUILD);
        
        // Values are applied in this order: rank global, rank world, player global, player world,
        // each with main before temporary. Every non-null value overwrites the cancel state, so
        // the last one wins. Example: rank global main true and player world main false ends
        // cancelled; adding a player world temporary true allows it again.
        Arrays.asList(rank.getOption(null), rank.getOption(world),
                player.getOption(null), player.getOption(world)).forEach(option -> {
                    if(option == null) {
                        plugin.logger.debug("Option null");
                        return;
                    }
                    Arrays.asList(option.getMain(), temp(option.getNextTemp())).forEach(build -> {
                        if(build == null) {
                            plugin.logger.debug("Build null");
                            return;
                        }
                        event.setCancelled(!build);
                        plugin.logger.debug("Build " + build);
                    });
                });
    }
    
    /**
     * Unwraps the soonest temporary value and gives null when there is none, so it is skipped like
     * an unset main.
     */
    private final Boolean temp(Map.Entry<Date, Boolean> entry) {
        return entry == null ? null : entry.getValue();
    }
}
