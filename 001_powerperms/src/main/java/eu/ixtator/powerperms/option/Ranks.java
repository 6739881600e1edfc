/*
 * Specialises Option for a player's ranks: the type is RANK, the world is always global, and the
 * owner is an OfflinePermissiblePlayer. Instead of the owner's setOption, every change is written
 * through the data manager keyed by the player's UUID. Each change to the main, temporary or
 * undercover rank calls refresh on the player. Expiry handling is inherited, and because purging
 * calls the overridden removeTemp, expired ranks also trigger a refresh and a write.
 */
package eu.ixtator.powerperms.option;

import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.core.utils.StringUtils;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.permissible.OfflinePermissiblePlayer;
import eu.ixtator.powerperms.permissible.Rank;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.permissions.Permissible;

public class Ranks extends Option<Rank> {
    protected static final Main plugin = Main.getPlugin(Main.class);
    
    protected Rank undercover = null;
    
    public Ranks(Rank main) {
        this(main, (Map<Date, Rank>) null);
    }
    
    public Ranks(OfflinePermissiblePlayer player, Rank main) {
        this(player, main, (Map<Date, Rank>) null);
    }
    
    public Ranks(Rank main, Map<Date, Rank> temp) {
        this(null, main, temp);
    }
    
    public Ranks(OfflinePermissiblePlayer player, Rank main, Map<Date, Rank> temp) {
        super(OptionType.RANK, null, player, main, temp);
    }
    
    @Override
    public void setMain(Rank main, DataCallback<?> callback) {
        this.main = main;
        // Refresh is called before the write is started, so it sees the new main rank already
        // stored in this object.
        getPlayer().refresh();
        plugin.getDataManager().setRank(uuid(), entry(null, main), callback);
    }
    
    public Rank getUndercover() {
        return undercover;
    }
    
    public void setUndercover(Rank rank) {
        // The undercover rank is kept in memory only; nothing is sent to the data manager here.
        this.undercover = rank;
        getPlayer().refresh();
    }
    
    @Override
    public boolean addTemp(Date date, Rank temp, DataCallback<?> callback) {
        if(temp == null) throw new IllegalArgumentException("Rank cannot be null");
        // Same rule as Option.addTemp: dates not in the future return false and nothing is stored.
        if(!checkExpired(date, false)) return false;
        this.temp.put(date, temp);
        getPlayer().refresh();
        plugin.getDataManager().setRank(uuid(), entry(date, temp), callback);
        return true;
    }
    
    @Override
    public void removeTemp(Date date, DataCallback<Boolean> callback) {
        if(temp.remove(date) == null) {
            callback.onCall(false);
            return;
        }
        // Refreshes the player so the removed temporary rank stops at once.
        getPlayer().refresh();
        plugin.getDataManager().setRank(uuid(), entry(date, null), DataCallback.of(o -> callback.onCall(true)));
    }
    
    @Override
    public void saveAll(DataCallback<?> callback) {
        plugin.getDataManager().saveRank(uuid(), this, callback);
    }
    
    public List<String> toStringList(Permissible permissible) {
        List<String> lines = new ArrayList<>();
        boolean uc = permissible.hasPermission("powerperms.player.rank.undercover");
        // Viewers with the undercover permission see the real main rank plus the undercover one.
        // Others see the undercover rank as main when one is set. Example: main Admin and
        // undercover Member show Member to a normal viewer, and Admin and Member to a permitted
        // one.
        Rank main = uc ? this.main : (undercover == null ? this.main : undercover);
        Rank undercover = uc ? this.undercover : null;
        lines.add(StringUtils.colors("&aMain rank: " + main.name));
        if(undercover != null) lines.add(StringUtils.colors("&aUndercover: " + undercover.name));
        if(!temp.isEmpty()) {
            lines.add(StringUtils.colors("&aTemp " + (temp.size() > 1 ? "ranks" : "rank") + ":"));
            temp.forEach((d, t) -> lines.add(StringUtils.colors("&7- &a" + t.name + " &7(&aExpires: " + d.toString() + "&7)")));
        }
        return lines;
    }
    
    public final OfflinePermissiblePlayer getPlayer() {
        // Returns null while the option is unowned. uuid, the setters and saveAll all need an
        // owner first.
        return (OfflinePermissiblePlayer) permissible;
    }
    
    public final UUID uuid() {
        return getPlayer().offlinePlayer.getUniqueId();
    }
    
    @Override
    public Ranks clone() {
        // Like Option.clone, the copy has no owner until initializePermissible.
        return new Ranks(main, new TreeMap<>(temp));
    }
}
