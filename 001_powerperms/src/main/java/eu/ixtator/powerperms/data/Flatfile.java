/*
 * Keeps every player's data in config.yml under players.<uuid>: rank and temp-ranks.<date> for
 * ranks, then global and worlds.<world> scopes, each holding an option's main value under its type
 * name, dated values under temp-<data>, and a permissions list. Reads rebuild Ranks, Option and
 * OptionSet objects straight from that tree. Each write sets the nodes, then saves and reloads the
 * file, then fires the callback. Callbacks get their value through onCall before the method
 * returns, so no work outlives the call.
 */
package eu.ixtator.powerperms.data;

import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.option.Option;
import eu.ixtator.powerperms.option.OptionSet;
import eu.ixtator.powerperms.option.OptionType;
import eu.ixtator.powerperms.option.Ranks;
import eu.ixtator.powerperms.permissible.Rank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class Flatfile implements DataManager {

	private final Main plugin;

	public Flatfile(Main plugin) {
		this.plugin = plugin;
	}

	/**
	 * Fetched through the plugin on every use rather than kept in a field, so code reads whatever
	 * configuration the plugin holds after saveConfig's reload.
	 */
	private final FileConfiguration config() {
		return plugin.getConfig("config.yml");
	}

	/**
	 * Every mutating method calls this before firing its callback, so the file on disk is written
	 * by the time the caller hears back.
	 */
	private final void saveConfig() {
		plugin.saveConfig("config.yml");
		plugin.reloadConfig("config.yml");
	}

	@Override
	public void getRanks(UUID uuid, DataCallback<Ranks> callback) {
		// A missing or unknown rank name gives null, which falls back to the rank stored under the
		// null key, used as the default.
		Rank main = plugin.ranks.get(config().getString("players." + uuid.toString() + ".rank"));
		if (main == null) main = plugin.ranks.get(null);
		Map<Date, Rank> temp = new HashMap<>();
		ConfigurationSection section = config().getConfigurationSection("players." + uuid.toString() + ".temp-ranks");
		// Each key under temp-ranks is a raw date string, and its value is a rank name. An unknown
		// name is skipped here and stays in the file.
		if (section != null) section.getKeys(false).forEach(date -> {
			Rank rank = plugin.ranks.get(config().getString("players." + uuid.toString() + ".temp-ranks." + date));
			if (rank != null) temp.put(new Date(date), rank);
		});
		callback.onCall(new Ranks(main, temp));
	}

	@Override
	public void setRank(UUID uuid, Entry<Date, Rank> rank, DataCallback<?> callback) {
		// Example: a date whose raw string is D writes players.<uuid>.temp-ranks.D, while a null
		// date writes players.<uuid>.rank. A null rank sets the node to null, which deletes it
		// from the configuration.
		String key = "players." + uuid.toString() + (rank.getKey() == null ? ".rank" : ".temp-ranks." + rank.getKey().rawString());
		config().set(key, rank.getValue() == null ? null : rank.getValue().name);
		saveConfig();
		callback.onCall(null);
	}

	@Override
	public void saveRank(UUID uuid, Ranks ranks, DataCallback<?> callback) {
		// Writes the main rank and each temp rank in ranks; temp entries already in the file but
		// absent from ranks are left in place.
		String key = "players." + uuid.toString() + ".";
		config().set(key + "rank", ranks.getMain().name);
		ranks.getTemp().forEach((date, rank) -> config().set(key + "temp-ranks." + date.rawString(), rank.name));
		saveConfig();
		callback.onCall(null);
	}


	@Override
	public void getOptions(UUID uuid, DataCallback<Map<OptionType<?>, OptionSet<?>>> callback) {
		Map<OptionType<?>,OptionSet<?>> options = new HashMap<>();
		String path = "players." + uuid.toString() + ".";
		ConfigurationSection section = config().getConfigurationSection(path + "worlds");
		// With no worlds section the set is empty, so only the global option is built for each
		// type.
		Set<String> worlds = section != null ? section.getKeys(false) : new HashSet<>();
		// Each call adds one OptionSet entry to options, so the callback gets a map with these
		// three types.
		Arrays.asList(OptionType.PREFIX, OptionType.SUFFIX, OptionType.BUILD).forEach(t -> loadOptions(path, t, worlds, options));
		callback.onCall(options);
	}

	/**
	 * Builds one Option per scope from two places: the main value at <scope>.<type.name> and dated
	 * values under <scope>.temp-<type.data>. The global scope is stored under the null key, and
	 * each world from the worlds set under its name.
	 */
	private final <T> void loadOptions(String path, OptionType<T> type, Set<String> worlds, Map<OptionType<?>,OptionSet<?>> optionsMap) {
		Map<String,Option<T>> options = new HashMap<>();
		Map<Date,T> global = new HashMap<>();
		ConfigurationSection section = config().getConfigurationSection(path + "global.temp-" + type.data);
		if (section != null) section.getKeys(false).forEach(date ->
			putMap(global, new Date(date), config().get(path + "global.temp-" + type.data + "." + date))
		);
		// The cast to T is unchecked and erased, so no type check happens here; whatever object
		// YAML produced is passed on as the main value.
		T main = (T) config().get(path + "global." + type.name);
		options.put(null, new Option<T>(type, null, main, global));
		worlds.forEach(world -> {
			Map<Date,T> worldOptions = new HashMap<>();
			String wpath = path + "worlds." + world + ".";
			ConfigurationSection wsection = config().getConfigurationSection(wpath + "temp-" + type.data);
			if (wsection != null) wsection.getKeys(false).forEach(date ->
				putMap(worldOptions, new Date(date), config().get(wpath + "temp-" + type.data + "." + date))
			);
			T wmain = (T) config().get(wpath + type.name);
			options.put(world, new Option<T>(type, world, wmain, worldOptions));
		});
		optionsMap.put(type, new OptionSet<T>(type, options));
	}

	/**
	 * Puts the pair with unchecked casts; if a ClassCastException is raised, the pair is logged
	 * and skipped instead of aborting the load.
	 */
	private final <K,V> void putMap(Map<K,V> map, Object key, Object value) {
		try {
			map.put((K) key, (V) value);
		} catch(ClassCastException e) {
			plugin.logger.warn("Couldn't cast key " + key.toString() + " and value " + value.toString());
		}
	}


	@Override
	public <T> void setOption(UUID uuid, OptionType<T> type, String world, Entry<Date, T> option,
	DataCallback<?> callback) {
		// Example: world "nether" with a null date gives players.<uuid>.worlds.nether.<type.name>;
		// with a date whose raw string is D it gives
		// players.<uuid>.worlds.nether.temp-<type.data>.D. A null world uses .global. instead.
		String key = "players." + uuid.toString() + (world == null ? ".global." : ".worlds." + world + ".")
			+ (option.getKey() == null ? type.name : "temp-" + type.data + "." + option.getKey().rawString());
		config().set(key, option.getValue());
		saveConfig();
		callback.onCall(null);
	}


	@Override
	public <T> void saveOption(UUID uuid, Option<T> option, DataCallback<?> callback) {
		// Uses the same path layout as setOption. Temp values already stored but no longer in
		// option are not removed.
		String key = "players." + uuid.toString() + (option.world == null ? ".global." : ".worlds." + option.world + ".");
		config().set(key + option.type.name, option.getMain());
		option.getTemp().forEach((date, value) -> config().set(key + "temp-" + option.type.data + "." + date.rawString(), value));
		saveConfig();
		callback.onCall(null);
	}


	@Override
	public void getPermissions(UUID uuid, String world, DataCallback<List<String>> callback) {
		// Bukkit's getStringList gives an empty list when the path is missing, so an unknown
		// player or world yields no permissions.
		List<String> permissions = (world == null ?
		config().getStringList("players." + uuid.toString() + ".global.permissions") :
		config().getStringList("players." + uuid.toString() + ".worlds." + world + ".permissions"));
		callback.onCall(permissions);
	}

	@Override
	public void getPermissions(UUID uuid, DataCallback<Map<String, List<String>>> callback) {
		// World names are keys and the global list goes under the null key. The global key is
		// always present, even when its list is empty.
		Map<String,List<String>> permissions = new HashMap<>();
		for (String world : getKeys("players." + uuid.toString() + ".worlds"))
			permissions.put(world, config().getStringList("players." + uuid.toString() + ".worlds." + world + ".permissions"));
		permissions.put(null, config().getStringList("players." + uuid.toString() + ".global.permissions"));
		callback.onCall(permissions);
	}


	@Override
	public void setPermissions(UUID uuid, String world, List<String> permissions, DataCallback<?> callback) {
		// Replaces the whole list at that scope rather than merging with it.
		String path = "players." + uuid.toString() + (world == null ? ".global" : ".worlds." + world) + ".permissions";
		config().set(path, permissions);
		saveConfig();
		callback.onCall(null);
	}


	@Override
	public void setPermissions(UUID uuid, Map<String, List<String>> permissions, DataCallback<?> callback) {
		// Only scopes present in the map are written; worlds missing from it keep their stored
		// lists.
		String path = "players." + uuid.toString() + ".";
		for (Map.Entry<String, List<String>> entry : permissions.entrySet()) config().set(path +
			(entry.getKey() == null ? "global" : "worlds." + entry.getKey()) + ".permissions", entry.getValue());
		saveConfig();
		callback.onCall(null);
	}

	@Override
	public void addPermission(UUID uuid, String world, String permission, DataCallback<?> callback) {
		String path = "players." + uuid.toString() + (world == null ? ".global" : ".worlds." + world) + ".permissions";
		List<String> permissions = config().getStringList(path) != null ? config().getStringList(path) : new ArrayList<>();
		// Skips duplicates, so adding a permission twice leaves a single entry.
		if (!permissions.contains(permission)) permissions.add(permission);
		config().set(path, permissions);
		saveConfig();
		callback.onCall(null);
	}

	@Override
	public void removePermission(UUID uuid, String world, String permission, DataCallback<Boolean> callback) {
		String path = "players." + uuid.toString() + (world == null ? ".global" : ".worlds." + world) + ".permissions";
		List<String> permissions = config().getStringList(path);
		if (permissions == null) { callback.onCall(false); return; }
		// removed is false when the permission was not in the list; the list is still written back
		// and saved.
		boolean removed = permissions.remove(permission);
		config().set(path, permissions);
		saveConfig();
		callback.onCall(removed);
	}

	@Override
	public void delete(UUID uuid, DataCallback<?> callback) {
		// Nulling players.<uuid> drops the whole subtree: ranks, options and permissions alike.
		config().set("players." + uuid.toString(), null);
		saveConfig();
		callback.onCall(null);
	}


	/**
	 * Returns only the direct child keys, or an empty set when the section is absent, so callers
	 * can loop without a null check.
	 */
	private final Set<String> getKeys(String path) {
		ConfigurationSection section = config().getConfigurationSection(path);
		if (section != null) return section.getKeys(false);
		else return new HashSet<>();
	}

}
