// Stand-in for the maker's core library: tab completions that keep only what starts with the
// last argument (ignoring case), without duplicates.
package eu.ixtator.core.utils;

import java.util.ArrayList;
import java.util.List;

public class Completes {

    public final List<String> list = new ArrayList<>();
    private final String last;

    public Completes(String[] args) {
        this.last = args == null || args.length == 0 ? "" : args[args.length - 1].toLowerCase();
    }

    public Completes add(String option) {
        if (option != null && option.toLowerCase().startsWith(last) && !list.contains(option))
            list.add(option);
        return this;
    }
}
