/*
 * Defines a fixed set of option kinds, each with a singular name, a plural data label used for
 * display and lookup, and a java.sql.Types code. The private constructor makes the four constants
 * the only instances, so they are compared by identity. convert turns raw stored or typed input
 * into the kind's value type, and set routes the result to the main slot or a temporary slot.
 */
package eu.ixtator.powerperms.option;

import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.permissible.Rank;

import java.sql.Types;

public final class OptionType<T> {
    public static final OptionType<Rank> RANK = new OptionType<Rank>("rank", "ranks", Types.VARCHAR);
    public static final OptionType<String> PREFIX = new OptionType<String>("prefix", "prefixes", Types.VARCHAR);
    public static final OptionType<String> SUFFIX = new OptionType<String>("suffix", "suffixes", Types.VARCHAR);
    public static final OptionType<Boolean> BUILD = new OptionType<Boolean>("build", "build", Types.BOOLEAN);
    
    public final String name;
    public final String data;
    public final int sqlType;
    
    private OptionType(String name, String data, int sqlType) {
        this.name = name;
        this.data = data;
        this.sqlType = sqlType;
    }
    
    @SuppressWarnings("unchecked")
    public static final <C> C convert(Option<C> option, Object obj) {
        OptionType<C> t = option.type;
        // A rank name is looked up among the loaded ranks; an unknown name gives null.
        if(t == RANK) return (C) (obj instanceof Rank ? obj : Main.getPlugin(Main.class).ranks.get(obj.toString().toLowerCase()));
        if(t == PREFIX) return (C) obj.toString();
        if(t == SUFFIX) return (C) obj.toString();
        // Non-Boolean input goes through Boolean.valueOf, so only "true" in any case gives true;
        // "yes" or "1" give false.
        if(t == BUILD) return obj instanceof Boolean ? (C) obj :
            (C) Boolean.valueOf(obj.toString());
        return null;
    }
    
    public static final <T> void set(Option<T> option, Object obj, Date expiry, DataCallback<?> callback) {
        // A null expiry sets the main value. Any date adds a temporary value instead, which
        // addTemp refuses if the date has already passed.
        if(expiry == null) option.setMain(convert(option, obj), callback);
        else option.addTemp(expiry, convert(option, obj), callback);
    }
    
    @Override
    public final String toString() {
        return name;
    }
    
    public static final OptionType<?> valueOf(String name) {
        // Matching ignores case and accepts either the name or the data label, so "Prefixes" finds
        // PREFIX. The search covers only values(), which leaves out RANK, so "rank" gives null.
        final String n = name.toLowerCase();
        for(OptionType<?> type : values())
            if(n.equals(type.name) || n.equals(type.data)) return type;
        return null;
    }
    
    public static final OptionType<?>[] values() {
        return new OptionType<?>[]{PREFIX, SUFFIX, BUILD};
    }
}
