// Stand-in for Bukkit's PluginDescriptionFile: plugin.yml (name, main, version, depend, commands)
// read with SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Unlike Bukkit's class, which throws InvalidDescriptionException and also requires a version, a
 * missing version here gives an empty string, so getFullName ends in " v", and the name is not
 * checked for allowed characters.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    /** Throws IllegalArgumentException when name or main is missing. */
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map))
            throw new IllegalArgumentException("plugin.yml is not a map");
        Map<?, ?> map = (Map<?, ?>) loaded;
        if (map.get("name") == null || map.get("main") == null)
            throw new IllegalArgumentException("plugin.yml needs name and main");
        name = map.get("name").toString();
        main = map.get("main").toString();
        version = map.get("version") == null ? "" : map.get("version").toString();
        depend = strings(map.get("depend"));
        if (map.get("commands") instanceof Map) {
            ((Map<?, ?>) map.get("commands")).forEach((command, values) -> {
                Map<String, Object> settings = new LinkedHashMap<>();
                if (values instanceof Map)
                    ((Map<?, ?>) values).forEach((k, v) -> settings.put(String.valueOf(k), v));
                commands.put(String.valueOf(command), settings);
            });
        }
    }

    /** A list of strings, or one string, or nothing. */
    public static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List)
            ((List<?>) value).forEach(o -> list.add(String.valueOf(o)));
        else if (value != null)
            list.add(value.toString());
        return list;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getDepend() {
        return Collections.unmodifiableList(depend);
    }

    /** Command name to its settings (usage, aliases, description ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }
}
