// Stand-in for Bukkit's ConfigurationOptions: only copyDefaults. Copying puts every default value
// that is missing into the configuration (so it is read, listed and saved like the others).
package org.bukkit.configuration;

public class ConfigurationOptions {
    private final MemorySection configuration;
    private boolean copyDefaults;

    public ConfigurationOptions(MemorySection configuration) {
        this.configuration = configuration;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        if (value && configuration instanceof Configuration && ((Configuration) configuration).getDefaults() != null)
            configuration.copyMissing(((Configuration) configuration).getDefaults());
        return this;
    }
}
