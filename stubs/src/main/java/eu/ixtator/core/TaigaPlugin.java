// Stand-in for the maker's core library: the plugin base class. Keeps a Logger and any number of
// YAML files in the data folder, each made from the jar's resource of that name when missing.
package eu.ixtator.core;

import eu.ixtator.core.utils.DataCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class TaigaPlugin extends JavaPlugin {

    public Logger logger;
    private final Map<String, FileConfiguration> configs = new HashMap<>();
    private final Object configLock = new Object();

    public TaigaPlugin() {
        logger = new Logger(this);
        DataCallback.setPlugin(this);
    }

    public FileConfiguration getConfig(String file) {
        synchronized (configLock) {
            FileConfiguration config = configs.get(file);
            if (config == null) {
                config = load(file);
                configs.put(file, config);
            }
            return config;
        }
    }

    public void saveConfig(String file) {
        synchronized (configLock) {
            File target = new File(getDataFolder(), file);
            try {
                target.getAbsoluteFile().getParentFile().mkdirs();
                getConfig(file).save(target);
            } catch (IOException e) {
                logger.error("Couldn't save " + file, e);
            }
        }
    }

    // Reads the file again into a new object.
    public void reloadConfig(String file) {
        synchronized (configLock) {
            configs.put(file, load(file));
        }
    }

    public FileConfiguration getConfig() {
        return getConfig("config.yml");
    }

    public void saveDefaultConfig() {
        saveDefault("config.yml");
    }

    // Writes the jar's resource to the data folder when the file is missing there.
    private void saveDefault(String file) {
        File target = new File(getDataFolder(), file);
        if (target.exists())
            return;
        try (InputStream in = getResource(file)) {
            if (in == null)
                return;
            target.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(in, target.toPath());
        } catch (IOException e) {
            logger.error("Couldn't write the default " + file, e);
        }
    }

    private FileConfiguration load(String file) {
        saveDefault(file);
        File source = new File(getDataFolder(), file);
        if (!source.exists())
            return YamlConfiguration.loadConfiguration(new StringReader(""));
        return YamlConfiguration.loadConfiguration(source);
    }
}
