// Stand-in for Bukkit's MemorySection: a section kept in memory. Keys are strings ('.' separates
// the parts of a path); a map put into it becomes a section.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection) {
                for (String sub : ((MemorySection) e.getValue()).getKeys(true))
                    keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        if (path.isEmpty())
            return this;
        MemorySection section = this;
        // The separator is always '.' in this stub; Bukkit's MemorySection takes it from the root
        // configuration's options().
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection))
                return def;
            section = (MemorySection) next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    /** A null value removes the key; the sections of a dotted path are created as needed. */
    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        MemorySection section = parent(parts, value != null);
        if (section == null)
            return;
        String key = parts[parts.length - 1];
        // Maps and sections passed to set become new sections in this stub, unlike Bukkit's set,
        // which stores the value as given, so that a map stays a map until the file is loaded
        // again.
        if (value == null)
            section.map.remove(key);
        else if (value instanceof Map)
            section.createSection(key, (Map<?, ?>) value);
        else if (value instanceof MemorySection)
            section.createSection(key, ((MemorySection) value).toMap());
        else
            section.map.put(key, value);
    }

    /** The section holding the last part of the path, created when asked (else null if absent). */
    private MemorySection parent(String[] parts, boolean create) {
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (!create)
                    return null;
                next = new MemorySection();
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    /** An empty section at the path, replacing what was there. */
    public ConfigurationSection createSection(String path) {
        String[] parts = path.split("\\.", -1);
        MemorySection parent = parent(parts, true);
        MemorySection section = new MemorySection();
        parent.map.put(parts[parts.length - 1], section);
        return section;
    }

    /** A section at the path holding the map's values (keys as strings, nested maps as sections). */
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet())
            section.set(String.valueOf(e.getKey()), e.getValue());
        return section;
    }

    /** The values as nested maps (sections become maps), for saving. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection ? ((MemorySection) v).toMap() : v));
        return out;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        // A section at the path gives def in this stub, unlike Bukkit's getString, which returns
        // toString() of any non-null value, a section included.
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        Object value = get(path, def);
        if (value instanceof Number)
            return ((Number) value).intValue();
        // Parsing strings is extra in this stub: Bukkit's getInt returns the default for any value
        // that is not a Number, so a stored "12" gives 0 there but 12 here.
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** Never null: a fresh mutable list of the list's strings, numbers and booleans. */
    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
                    list.add(String.valueOf(o));
            }
        }
        return list;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }
}
