/*
 * Represents one rank's permissions, prefixes, suffixes and build flags, each held per world in
 * memory and mirrored into config.yml. Every mutator follows the same order: change the in-memory
 * collection, write the matching value under the path built by getKey, save config.yml, call
 * PermissiblePlayer.refreshAll so players pick up the change, then invoke the callback. A null
 * world stands for the global section. Timed values are stored as one string joining the raw
 * expiry and the value with a colon. The constructor leaves inheritances unset, so setInheritances
 * must run before getInheritances(String).
 */
package eu.ixtator.powerperms;

import eu.ixtator.core.utils.Dates;
import eu.ixtator.powerperms.data.DataCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Rank implements PowerPermsPermissible {
    public final String name;
    
    /**
     * Returned directly by getPermissions(), so callers see and share the same list that
     * addPermission and removePermission change.
     */
    private List<Permission> permissions;
    private Map<String,List<Rank>> inheritances;
    /**
     * Keyed by the world passed to the setters; a null key holds the global value, matching
     * getKey(null).
     */
    private Map<String,String> prefixes;
    private Map<String,String> tempPrefixes; //contains date
    private Map<String,String> suffixes;
    private Map<String,String> tempSuffixes; //contains date
    private Map<String,Boolean> build;
    private Map<String,String> tempBuild; //contains date
    
    /**
     * Resolved once per rank and used for every config.yml read, write and save.
     */
    private final Main plugin = Main.getPlugin(Main.class);
    
    public Rank(
            String name,
            List<Permission> permissions,
            Map<String,String> prefixes,
            Map<String,String> tempPrefixes,
            Map<String,String> suffixes,
            Map<String,String> tempSuffixes,
            Map<String,Boolean> build,
            Map<String,String> tempBuild) {
        this.name = name;
        this.permissions = permissions;
        this.prefixes = prefixes;
        this.tempPrefixes = tempPrefixes;
        this.suffixes = suffixes;
        this.tempSuffixes = tempSuffixes;
        this.build = build;
        this.tempBuild = tempBuild;
    }
    
    @Override
    public List<Permission> getPermissions() {
        return this.permissions;
    }
    
    @Override
    public List<Permission> getPermissions(String world) {
        // Worlds match case-insensitively, and a null world selects only permissions without a
        // world, so global entries are not folded into a world query: for world "nether", a
        // permission scoped to "Nether" is returned but a global one is not.
        List<Permission> permissions = new ArrayList<>();
        for(Permission permission : this.permissions) {
            if(permission.getWorld() != null) {
                if(permission.getWorld().equalsIgnoreCase(world))
                    permissions.add(permission);
            } else {
                if(world == null)
                    permissions.add(permission);
            }
        }
        return permissions;
    }
    
    @Override
    public void addPermission(Permission permission, DataCallback<?> callback) {
        // A permission already present (by Permission's equality) changes nothing, but the
        // callback still runs.
        if(this.permissions.contains(permission)) {
            callback.call(null);
            return;
        }
        this.permissions.add(permission);
        PermissiblePlayer.refreshAll();
        // The stored list is read back from config, appended to and written whole, so entries
        // already in the file are kept; each entry is the permission's toString form, which
        // removePermission later removes by.
        List<String> permissions = getConfigPermissions(permission.getWorld());
        permissions.add(permission.toString());
        setConfigPermissions(permission.getWorld(), permissions);
        callback.call(null);
    }
    
    @Override
    public void removePermission(String permission, String world, DataCallback<Boolean> callback) {
        // A leading "-" marks a negated node: "-fly" searches for node "fly" with state false,
        // while "fly" searches for state true.
        boolean state = !permission.startsWith("-");
        permission = state ? permission : permission.substring(1);
        Permission perm = null;
        // Only permissions in the given world scope are searched, and the first case-insensitive
        // match is the one removed; if none is found the callback gets false.
        for(Permission activePermission : this.getPermissions(world)) {
            if(activePermission.getPermission().equalsIgnoreCase(permission) && activePermission.getState() == state) {
                perm = activePermission;
                break;
            }
        }
        if(perm == null) {
            callback.call(false);
            return;
        }
        this.permissions.remove(perm);
        PermissiblePlayer.refreshAll();
        List<String> permissions = getConfigPermissions(world);
        permissions.remove(perm.toString());
        setConfigPermissions(world, permissions);
        callback.call(true);
    }
    
    private final List<String> getConfigPermissions(String world) {
        // For rank "admin", a null world reads "ranks.admin.global.permissions" and world "nether"
        // reads "ranks.admin.worlds.nether.permissions".
        return this.plugin.getConfig("config.yml").getStringList(this.getKey(world) + "permissions");
    }
    
    private final void setConfigPermissions(String world, List<String> permissions) {
        this.plugin.getConfig("config.yml").set(this.getKey(world) + "permissions", permissions);
        this.plugin.saveConfig("config.yml");
    }
    
    public Map<String,List<Rank>> getInheritances() {
        return this.inheritances;
    }
    
    public List<Rank> getInheritances(String world) {
        // A world with no entry gets a fresh empty list, so adding to it does not change this
        // rank's inheritances.
        return this.inheritances.containsKey(world) ? this.inheritances.get(world) : new ArrayList<>();
    }
    
    public void setInheritances(Map<String,List<Rank>> inheritances) {
        this.inheritances = inheritances;
    }
    
    @Override
    public Map<String,String> getPrefixes() {
        return this.prefixes;
    }
    
    @Override
    public String getPrefix(String world) {
        return this.prefixes.get(world);
    }
    
    @Override
    public void setPrefix(String world, String prefix, DataCallback<?> callback) {
        this.prefixes.put(world, prefix);
        this.plugin.getConfig("config.yml").set(this.getKey(world) + "prefix", prefix);
        this.plugin.saveConfig("config.yml");
        PermissiblePlayer.refreshAll();
        callback.call(null);
    }
    
    @Override
    public Map<String,String> getTempPrefixes() {
        return this.tempPrefixes;
    }
    
    @Override
    public String getTempPrefix(String world) {
        return this.tempPrefixes.get(world);
    }
    
    @Override
    public void setTempPrefix(String world, String prefix, Date expiry, DataCallback<?> callback) {
        // A null prefix clears the timed value in memory and writes null to config; otherwise the
        // stored form is the raw expiry, a colon, then the prefix, e.g. the raw expiry followed by
        // ":[VIP]".
        prefix = prefix == null ? null : Dates.raw(expiry) + ":" + prefix;
        this.tempPrefixes.put(world, prefix);
        this.plugin.getConfig("config.yml").set(this.getKey(world) + "temp-prefix", prefix);
        this.plugin.saveConfig("config.yml");
        PermissiblePlayer.refreshAll();
        callback.call(null);
    }
    
    @Override
    public Map<String,String> getSuffixes() {
        return this.suffixes;
    }

    @Override
    public String getSuffix(String world) {
        return this.suffixes.get(world);
    }
    
    @Override
    public void setSuffix(String world, String suffix, DataCallback<?> callback) {
        this.suffixes.put(world, suffix);
        this.plugin.getConfig("config.yml").set(this.getKey(world) + "suffix", suffix);
        this.plugin.saveConfig("config.yml");
        PermissiblePlayer.refreshAll();
        callback.call(null);
    }
    
    @Override
    public Map<String,String> getTempSuffixes() {
        return this.tempSuffixes;
    }

    @Override
    public String getTempSuffix(String world) {
        return this.tempSuffixes.get(world);
    }
    
    @Override
    public void setTempSuffix(String world, String suffix, Date expiry, DataCallback<?> callback) {
        suffix = suffix == null ? null : Dates.raw(expiry) + ":" + suffix;
        this.tempSuffixes.put(world, suffix);
        this.plugin.getConfig("config.yml").set(this.getKey(world) + "temp-suffix", suffix);
        this.plugin.saveConfig("config.yml");
        PermissiblePlayer.refreshAll();
        callback.call(null);
    }
    
    @Override
    public Map<String,Boolean> getBuild() {
        return this.build;
    }

    @Override
    public Boolean getBuild(String world) {
        return this.build.get(world);
    }
    
    @Override
    public void setBuild(String world, Boolean build, DataCallback<?> callback) {
        this.build.put(world, build);
        this.plugin.getConfig("config.yml").set(this.getKey(world) + "build", build);
        this.plugin.saveConfig("config.yml");
        PermissiblePlayer.refreshAll();
        callback.call(null);
    }
        
    @Override
    public Map<String,String> getTempBuild() {
        return this.tempBuild;
    }

    @Override
    public String getTempBuild(String world) {
        return this.tempBuild.get(world);
    }
    
    @Override
    public void setTempBuild(String world, Boolean build, Date expiry, DataCallback<?> callback) {
        // The Boolean is stored as text after the expiry, giving the raw expiry, a colon and
        // "true" or "false"; a null build clears it.
        String value = build == null ? null : Dates.raw(expiry) + ":" + build;
        this.tempBuild.put(world, value);
        this.plugin.getConfig("config.yml").set(this.getKey(world) + "temp-build", value);
        this.plugin.saveConfig("config.yml");
        PermissiblePlayer.refreshAll();
        callback.call(null);
    }
    
    private final String getKey(String world) {
        // Every config path ends with a dot so callers append just the field name such as "prefix"
        // or "temp-build".
        if(world == null)
            return "ranks." + this.name + ".global.";
        return "ranks." + this.name + ".worlds." + world + ".";
    }
}
