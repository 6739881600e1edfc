/*
 * Groups the options of one type by world name, with the null key, which HashMap permits, holding
 * the global option. addOption replaces any option already held for that world and saves the new
 * one through its owner; newOption builds and adds in one step. initializeOptions hands one owner
 * to every held option. clone deep-copies the options and leaves the copies unowned.
 */
package eu.ixtator.powerperms.option;

import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.powerperms.permissible.PowerPermsPermissible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class OptionSet<T> implements Cloneable, Iterable<Map.Entry<String, Option<T>>> {
    public final OptionType<T> type;
    protected final Map<String, Option<T>> options = new HashMap<>();
    
    public OptionSet(OptionType<T> type) {
        this(type, null);
    }
    
    public OptionSet(OptionType<T> type, Map<String, Option<T>> options) {
        if(type == null) throw new IllegalArgumentException("Type cannot be null");
        this.type = type;
        if(options != null) this.options.putAll(options);
    }
    
    public final void initializeOptions(PowerPermsPermissible permissible) throws IllegalStateException {
        // A null owner leaves every option unowned. Otherwise, any option that already has an
        // owner makes this throw IllegalStateException partway through the loop.
        if(permissible == null) return;
        options.values().forEach(o -> o.initializePermissible(permissible));
    }
    
    @Override
    public Iterator<Map.Entry<String, Option<T>>> iterator() {
        return options.entrySet().iterator();
    }
    
    public Stream<Map.Entry<String, Option<T>>> stream() {
        return options.entrySet().stream();
    }
    
    public Option<T> getOption(String world) {
        // Passing null asks for the global option. A world without its own option gives null
        // rather than falling back to the global one.
        return options.get(world);
    }
    
    public void addOption(String world, Option<T> option, DataCallback<?> callback) {
        options.put(world, option);
        option.saveAll(callback);
    }
    
    public List<String> toStringList() {
        List<String> lines = new ArrayList<>();
        final boolean g = options.containsKey(null);
        // The map is copied only when the global entry has to be removed, so the live options stay
        // intact. Global lines come first and other worlds follow in hash order.
        Map<String, Option<T>> copy = g ? new HashMap<>(options) : options;
        if(g) {
            lines.addAll(copy.get(null).toStringList());
            copy.remove(null);
        }
        copy.values().forEach(o -> lines.addAll(o.toStringList()));
        return lines;
    }
    
    public final Option<T> newOption(String world, T main) {
        return newOption(world, main, (Map<Date, T>) null);
    }
    
    public final Option<T> newOption(String world, T main, Map<Date, T> temp) {
        return newOption(world, null, main, temp);
    }
    
    public final Option<T> newOption(String world, PowerPermsPermissible permissible, T main) {
        return newOption(world, permissible, main, (Map<Date, T>) null);
    }
    
    public final Option<T> newOption(String world, PowerPermsPermissible permissible, T main, Map<Date, T> temp) {
        Option<T> option = new Option<>(type, world, permissible, main, temp);
        // The new option is saved at once with a blank callback, so the caller gets no notice when
        // the write ends.
        addOption(world, option, DataCallback.blank());
        return option;
    }
    
    @Override
    public OptionSet<T> clone() {
        Map<String, Option<T>> options = new HashMap<>();
        this.options.forEach((w, o) -> options.put(w, o.clone()));
        return new OptionSet<>(type, options);
    }
}
