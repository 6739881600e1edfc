/*
 * Holds one option value for one world, where null means global: a main value plus temporary
 * values keyed by expiry date. The TreeMap keeps dates ascending, so the first key is the next to
 * expire. Every change is written through the owning permissible's setOption as a date/value
 * entry, where a null date marks the main value and a null value marks a removal. The owner is set
 * once, by the constructor or by initializePermissible. It must be present before any setter or
 * expiry purge, because removing an expired entry also writes through it.
 */
package eu.ixtator.powerperms.option;

import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.core.utils.StringUtils;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.permissible.PowerPermsPermissible;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Option<T> implements Cloneable {
    private static final Main plugin = Main.getPlugin(Main.class);
    
    public final OptionType<T> type;
    public final String world;
    protected PowerPermsPermissible permissible;
    protected T main;
    protected final TreeMap<Date, T> temp = new TreeMap<>();
    
    public Option(OptionType<T> type, String world, T main) {
        this(type, world, main, (Map<Date, T>) null);
    }
    
    public Option(OptionType<T> type, String world, PowerPermsPermissible permissible, T main) {
        this(type, world, permissible, main, (Map<Date, T>) null);
    }
    
    public Option(OptionType<T> type, String world, T main, Map<Date, T> temp) {
        this(type, world, null, main, temp);
    }
    
    public Option(OptionType<T> type, String world, PowerPermsPermissible permissible, T main, Map<Date, T> temp) {
        if(type == null) throw new IllegalArgumentException("Type cannot be null");
        this.type = type;
        this.world = world;
        this.permissible = permissible;
        this.main = main;
        if(temp == null) return;
        this.temp.putAll(temp);
        // iterate over a copy, expired entries are removed from the map
        if(this.permissible != null) new HashSet<>(this.temp.keySet()).forEach(this::checkExpired);
    }
    
    public final void initializePermissible(PowerPermsPermissible permissible) throws IllegalStateException {
        // A second call throws, so an option keeps its first owner.
        if(this.permissible != null) throw new IllegalStateException("Permissible already initialized");
        this.permissible = permissible;
        new HashSet<>(temp.keySet()).forEach(this::checkExpired);
    }
    
    public T getMain() {
        return main;
    }
    
    public void setMain(T main, DataCallback<?> callback) {
        this.main = main;
        permissible.setOption(type, world, entry(null, main), callback);
    }
    
    public Map.Entry<Date, T> getNextTemp() {
        // Without a permissible ended values can't be purged yet, so they are only skipped.
        if(permissible == null) return temp.tailMap(new Date(), false).firstEntry();
        while(!temp.isEmpty() && !checkExpired(temp.firstKey()));
        return temp.isEmpty() ? null : temp.firstEntry();
    }
    
    public TreeMap<Date, T> getTemp() {
        return temp;
    }
    
    public boolean addTemp(Date date, T temp, DataCallback<?> callback) {
        if(temp == null) throw new IllegalArgumentException("Temp cannot be null");
        // Dates at or before now are refused, and false is returned without storing or writing
        // anything.
        if(!checkExpired(date, false)) return false;
        this.temp.put(date, temp);
        permissible.setOption(type, world, entry(date, temp), callback);
        return true;
    }
    
    public void removeTemp(T temp, DataCallback<Boolean> callback) {
        if(temp == null) throw new IllegalArgumentException("Temp cannot be null");
        // Entries are scanned in expiry order, so the earliest-expiring match is removed.
        // Returning right after the removal keeps the loop from going on over the changed map.
        for(Map.Entry<Date, T> entry : this.temp.entrySet()) {
            if(entry.getValue() == temp || temp.equals(entry.getValue())) {
                removeTemp(entry.getKey(), callback);
                return;
            }
        }
        callback.onCall(false);
    }
    
    public void removeTemp(Date date, DataCallback<Boolean> callback) {
        if(temp.remove(date) == null) {
            callback.onCall(false);
            return;
        }
        // The caller is told true only once the removal write has finished.
        permissible.setOption(type, world, entry(date, null), DataCallback.of(o -> callback.onCall(true)));
    }
    
    public void saveAll(DataCallback<?> callback) {
        permissible.saveOption(this, callback);
    }
    
    public List<String> toStringList() {
        List<String> lines = new ArrayList<>();
        // Lines carry colour codes. The main value is listed only when set, and each temporary
        // value is listed with its expiry.
        if(main != null) lines.add(StringUtils.colors("&aMain " + name() + ": " + main));
        if(!temp.isEmpty()) {
            lines.add(StringUtils.colors("&aTemp " + tempName() + ": "));
            temp.forEach((d, t) -> lines.add(StringUtils.colors("&7- &a" + t +
                    " &7(&aExpires: " + d.toString() + "&7)")));
        }
        return lines;
    }
    
    protected boolean checkExpired(Date date) {
        return checkExpired(date, true);
    }
    
    /**
     * Returns true while the date is still in the future. Otherwise it returns false, and when
     * remove is set the entry is also dropped and its removal written. Example: a date one minute
     * ahead gives true; one minute ago gives false and, with removal, a setOption write.
     */
    protected boolean checkExpired(Date date, boolean remove) {
        Date now = new Date();
        plugin.logger.debug("checkExpiry date " + date.rawString() + " (" + date.getMillis() + "ms) > " + now.rawString() + " (" + now.getMillis() + "ms)");
        if(date.after(now)) return true;
        plugin.logger.debug("Removing..");
        if(remove) removeTemp(date, DataCallback.blank());
        return false;
    }
    
    /**
     * Builds the immutable date/value pair handed to setOption; either side may be null.
     */
    public static final <T> Map.Entry<Date, T> entry(Date key, T value) {
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }
    
    protected final String name() {
        return world == null ? "global " + type.name : world + " " + type.name;
    }
    
    protected final String tempName() {
        // Uses the plural data label when more than one temporary value exists, for example
        // "global prefixes" rather than "global prefix".
        return (world == null ? "global" : world) + " " + (temp.size() > 1 ? type.data : type.name);
    }
    
    @Override
    public Option<T> clone() {
        // The temporary map is copied, so changes to the clone's dates leave this option alone.
        // The copy has no owner until initializePermissible, so it writes to nobody else's data.
        return new Option<>(type, world, main, new TreeMap<>(temp));
    }
}
