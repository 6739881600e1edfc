/*
 * A named rank whose permissions, inheritances and options live in memory and are written to
 * config.yml under ranks.<name>.global or ranks.<name>.worlds.<world>. Every change also calls
 * PermissiblePlayer.refreshAll and saves the config, then reports through the callback before
 * returning. Options can be given once after construction through initializeOptions, and
 * inheritances must be set before getInheritances(String) is used.
 */
package eu.ixtator.powerperms.permissible;

import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.Permission;
import eu.ixtator.powerperms.option.Option;
import eu.ixtator.powerperms.option.OptionSet;
import eu.ixtator.powerperms.option.OptionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

public class Rank implements PowerPermsPermissible {
	public final String name;
	private List<Permission> permissions;
	/**
	 * Maps a world name, or null for global, to the ranks whose permissions this rank inherits.
	 */
	private Map<String, Set<Rank>> inheritances;
	private Map<OptionType<?>, OptionSet<?>> options;
	private final Main plugin = Main.getPlugin(Main.class);
	
	public Rank(String name, List<Permission> permissions) {
		this(name, permissions, null);
	}
	
	public Rank(String name, List<Permission> permissions, Map<OptionType<?>, OptionSet<?>> options) {
		this.name = name;
		this.permissions = permissions;
		this.options = options;
	}
	
	/**
	 * Allowed only while options is still null, so a second call, or a call after non-null options
	 * were passed to the constructor, throws.
	 */
	public final void initializeOptions(Map<OptionType<?>, OptionSet<?>> options) throws IllegalStateException {
		if (this.options != null)
			throw new IllegalStateException("Options already initialized");
		
		this.options = options;
	}
	
	@Override
	public List<Permission> getPermissions() {
		return permissions;
	}
	
	@Override
	public List<Permission> getPermissions(String world) {
		List<Permission> permissions = new ArrayList<Permission>();
		
		// Uses the same world test as the player version, where null matches only null.
		this.permissions.stream().filter(p -> p.getWorld() == world || (p.getWorld() != null && p.getWorld().equals(world))).forEach(permissions::add);
		
		return permissions;
	}
	
	@Override
	public void addPermission(Permission permission, DataCallback<Boolean> callback) {
		if (this.permissions.contains(permission)) {
			callback.onCall(false);
			return;
		}
		
		this.permissions.add(permission);
		// Memory and players are updated first, then the stored list for that world is read, the
		// string form appended and saved.
		PermissiblePlayer.refreshAll();
		
		List<String> permissions = getConfigPermissions(permission.getWorld());
		permissions.add(permission.toString());
		setConfigPermissions(permission.getWorld(), permissions);
		callback.onCall(true);
	}
	
	@Override
	public void removePermission(String permission, String rawExpiry, String world, DataCallback<Boolean> callback) {
		Permission perm = null;
		
		for (Permission activePermission : getPermissions()) {
			if (activePermission.equals(permission) && Objects.equals(activePermission.getWorld(), world) && Objects.equals(activePermission.getExpiry(), rawExpiry)) {
				perm = activePermission;
				break;
			}
		}
		
		if (perm == null) {
			callback.onCall(false);
			return;
		}
		
		this.permissions.remove(perm);
		PermissiblePlayer.refreshAll();
		
		// The first equal string is removed from the stored list, and the callback gets true once
		// the config has been saved.
		List<String> permissions = getConfigPermissions(world);
		permissions.remove(perm.toString());
		setConfigPermissions(world, permissions);
		callback.onCall(true);
	}
	
	private final List<String> getConfigPermissions(String world) {
		return plugin.getConfig("config.yml").getStringList(getKey(world) + "permissions");
	}
	
	private final void setConfigPermissions(String world, List<String> permissions) {
		plugin.getConfig("config.yml").set(getKey(world) + "permissions", permissions);
		plugin.saveConfig("config.yml");
	}
	
	public Map<String, Set<Rank>> getInheritances() {
		return inheritances;
	}
	
	public Set<Rank> getInheritances(String world) {
		// An unknown world, including null with no global entry, yields a new empty set.
		return inheritances.containsKey(world) ? inheritances.get(world) : new HashSet<Rank>();
	}
	
	public void setInheritances(Map<String, Set<Rank>> inheritances) {
		this.inheritances = inheritances;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> OptionSet<T> getOptions(OptionType<T> type) {
		return (OptionSet<T>) options.get(type);
	}
	
	@Override
	public <T> void setOption(OptionType<T> type, String world, Entry<Date, T> option, DataCallback<?> callback) {
		// For example, a main prefix for world "nether" is stored at
		// ranks.<name>.worlds.nether.<type.name>, and a temporary one under temp-<type.data>.<raw
		// date>.
		String key = getKey(world) + (option.getKey() == null ? type.name : "temp-" + type.data + "." + option.getKey().rawString());
		plugin.getConfig("config.yml").set(key, option.getValue());
		plugin.saveConfig("config.yml");
		
		PermissiblePlayer.refreshAll(); // Refresh prefix and suffix immediately
		
		callback.onCall(null);
	}
	
	@Override
	public <T> void saveOption(Option<T> option, DataCallback<?> callback) {
		// Writes the main value and then one key per temporary entry, all before a single save.
		plugin.getConfig("config.yml").set(getKey(option.world) + option.type.name, option.getMain());
		option.getTemp().forEach((d, t) -> plugin.getConfig("config.yml").set(getKey(option.world) + "temp-" + option.type.data + "." + d.rawString(), t));
		plugin.saveConfig("config.yml");
		
		PermissiblePlayer.refreshAll(); // Refresh prefix and suffix immediately
		
		callback.onCall(null);
	}
	
	/**
	 * The key always ends in a dot, so callers append the leaf key directly.
	 */
	private final String getKey(String world) {
		if (world == null)
			return "ranks." + name + ".global.";
		
		return "ranks." + name + ".worlds." + world + ".";
	}
}
