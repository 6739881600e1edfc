// Stand-in for Bukkit's YamlConfiguration: SnakeYAML reads and writes the text (block style); a
// loaded map becomes a section and every key a string (a numeric key such as 20261212101010 too).
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setSplitLines(false);
        dump.setAllowUnicode(true);
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap();
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    @Override
    public void loadFromString(String contents) {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException e) {
            // Bukkit throws the checked InvalidConfigurationException for text that is not valid
            // YAML or whose top level is not a map; this stub throws IllegalArgumentException
            // instead.
            throw new IllegalArgumentException("Invalid YAML: " + e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map))
            throw new IllegalArgumentException("Top level is not a Map.");
        map.clear();
        if (loaded != null)
            ((Map<?, ?>) loaded).forEach((k, v) -> set(String.valueOf(k), v));
    }

    /** The file's values; empty when the file is missing, or (with a message) when it can't be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException e) {
            // a missing file is an empty configuration
        } catch (IOException | IllegalArgumentException e) {
            // Bukkit logs this failure through its logger at SEVERE; this stub writes it to
            // standard error.
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) {
            config.loadFromString(in.lines().collect(Collectors.joining("\n")));
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }
}
