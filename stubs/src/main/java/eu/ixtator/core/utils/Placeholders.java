// Stand-in for the maker's core library: builds the placeholder map for a message.
package eu.ixtator.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Placeholders {

    private final Map<String, String> map = new LinkedHashMap<>();

    public Placeholders add(String key, String value) {
        map.put(key, value);
        return this;
    }

    public Map<String, String> get() {
        return map;
    }
}
