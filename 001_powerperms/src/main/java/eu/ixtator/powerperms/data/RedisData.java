/*
 * Implements the same player storage on Redis through a pool of clients named "powerperms". Each
 * method does its work inside a Main.Task started with async(), opens a client, closes it, then
 * fires the callback. Rank and option callbacks use setResult and sync, and permission callbacks
 * use setResult and call. Options and permissions are stored indirectly: a per-player hash maps
 * each world to a set number drawn from a counter ("<data>.keys" or "permissions.keys"), and the
 * values live under a key built from that number. hsetnx keeps the first mapping when two tasks
 * allocate at once. delete walks the same indirection to clear everything.
 */
package eu.ixtator.powerperms.data;

import eu.ixtator.core.redis.Redis;
import eu.ixtator.core.redis.RedisPool;
import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.core.utils.Storage;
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

public class RedisData implements DataManager {

	private final Main plugin;
	private final RedisPool pool;

	public RedisData(Main plugin, String host, int port, String password) {
		this.plugin = plugin;
		// The pool is built here, and the success message is logged once its constructor returns.
		this.pool = new RedisPool(plugin, host, port, password);
		plugin.logger.info("Connected to Redis successfully.");
	}

	@Override
	public void getRanks(UUID uuid, DataCallback<Ranks> callback) {
		new Main.Task() { public void run() {
			Redis redis = pool.getClient("powerperms");
			Map<String,String> tempStr = redis.hgetAll("temp-ranks", "rank", uuid);
			// the null key holds the permanent rank, all other keys are dates of temporary ranks
			Rank main = plugin.ranks.get(tempStr.get(null));
			// Removing the permanent entry leaves only date fields for the loop below.
			tempStr.remove(null);
			if (main == null) main = plugin.ranks.get(null);
			Map<Date,Rank> temp = new HashMap<Date,Rank>();
			tempStr.forEach((raw, rank) -> {
				Date date;
				try { date = new Date(raw); } catch(IllegalArgumentException e) {
					plugin.logger.error("Invalid date " + raw + " for player " + uuid + ", removing...");
					// Unparseable date fields are deleted from the hash by writing null to them,
					// so the error is logged only once.
					redis.hset("temp-ranks", uuid, raw, null);
					return;
				}
				// Fields naming an unknown rank are skipped but stay stored.
				if (plugin.ranks.get(rank) == null) return;
				temp.put(date, plugin.ranks.get(rank));
			});
			redis.close();
			callback.setResult(new Ranks(main, temp));
			callback.sync();
		} }.async();
	}

	@Override
	public void setRank(UUID uuid, Entry<Date, Rank> rank, DataCallback<?> callback) {
		new Main.Task() { public void run() {
			Redis redis = pool.getClient("powerperms");
			// A null rank is written as null, which removes the permanent rank or that dated
			// field.
			String value = rank.getValue() != null ? rank.getValue().name : null;
			if (rank.getKey() == null) redis.set("rank", uuid, value);
			else redis.hset("temp-ranks", uuid, rank.getKey().rawString(), value);
			redis.close();
			callback.sync();
		} }.async();
	}

	@Override
	public void saveRank(UUID uuid, Ranks ranks, DataCallback<?> callback) {
		new Main.Task() { public void run() {
			Redis redis = pool.getClient("powerperms");
			redis.set("rank", uuid, ranks.getMain().name);
			// The old temp-ranks hash is cleared first, so after the loop it holds exactly the
			// non-null entries of ranks.
			redis.hdel("temp-ranks", uuid);
			ranks.getTemp().forEach((date, rank) -> {
				if (rank == null) return;
				redis.hset("temp-ranks", uuid, date.rawString(), rank.name);
			});
			redis.close();
			callback.sync();
		} }.async();
	}


	@Override
	public void getOptions(UUID uuid, DataCallback<Map<OptionType<?>, OptionSet<?>>> callback) {
		new Main.Task() { public void run() {
			Redis redis = pool.getClient("powerperms");
			Map<OptionType<?>,OptionSet<?>> options = new HashMap<>();
			Arrays.asList(OptionType.PREFIX, OptionType.SUFFIX, OptionType.BUILD)
				.forEach(t -> getOptions(redis, uuid, t, options));
			redis.close();
			callback.setResult(options);
			callback.sync();
		} }.async();
	}

	/**
	 * The main hash maps world to the stored main value, and keys maps world to its set number.
	 * Taking the union of both key sets means a world with only a main value or only temp values
	 * still gets an Option.
	 */
	private final <T> void getOptions(Redis redis, UUID uuid, OptionType<T> type, Map<OptionType<?>,OptionSet<?>> optionsMap) {
		boolean bool = type == OptionType.BUILD;
		Map<String,Option<T>> options = new HashMap<>();
		Map<String,String> main = redis.hgetAll(type.name, uuid);
		Map<String,String> keys = redis.hgetAll("temp-" + type.data, "temp-g" + type.data, uuid);
		Set<String> worlds = new HashSet<>(main.keySet());
		worlds.addAll(keys.keySet());
		worlds.forEach(world -> {
			Map<Date,T> temp = new HashMap<>();
			// For BUILD the stored strings become Booleans, so "true" gives Boolean.TRUE and a
			// missing value stays null; other types pass the raw String through as T.
			T worldMain = bool ? (T) bool(main.get(world)) : (T) main.get(world);
			if (keys.get(world) != null) {
				// Example: if keys maps world W to "7", the dated values are read from
				// temp-<type.name>-sets.7 for this player, and invalid dates are removed the same
				// way as temp ranks.
				redis.hgetAll("temp-" + type.name + "-sets." + keys.get(world), uuid).forEach((raw, value) -> {
					Date date;
					try { date = new Date(raw); } catch(IllegalArgumentException e) {
						plugin.logger.error("Invalid date " + raw + " for player " + uuid + ", removing...");
						redis.hset("temp-" + type.name + "-sets." + keys.get(world), uuid, raw, null);
						return;
					}
					temp.put(date, bool ? (T) bool(value) : (T) value);
				});
			}
			options.put(world, new Option<T>(type, world, worldMain, temp));
		});
		optionsMap.put(type, new OptionSet<T>(type, options));
	}

	/**
	 * Null passes through so a missing value does not turn into false.
	 */
	private final Boolean bool(String bool) { return bool == null ? null : Boolean.valueOf(bool); }

	@Override
	public <T> void setOption(UUID uuid, OptionType<T> type, String world, Entry<Date, T> option,
	DataCallback<?> callback) {
		new Main.Task() { public void run() {
			Redis redis = pool.getClient("powerperms");
			// Main values are stored as toString() of the value, and a null value clears that
			// world's field.
			if (option.getKey() == null) redis.hset(type.name, uuid, world, option.getValue() == null ? null : option.getValue().toString());
			else {
				String key = redis.hget("temp-" + type.data, uuid, "temp-g" + type.data, world);
				if (key == null) {
					// The first temp value for a world allocates a new set number from the
					// "<data>.keys" counter and records it for that world, unless another task
					// recorded one meanwhile: then that one is used.
					key = String.valueOf(redis.incr(type.data + ".keys", null));
					if (!redis.hsetnx("temp-" + type.data, uuid, "temp-g" + type.data, world, key))
						key = redis.hget("temp-" + type.data, uuid, "temp-g" + type.data, world);
				}
				redis.hset("temp-" + type.name + "-sets." + key, uuid, option.getKey().rawString(),
					option.getValue() == null ? null : option.getValue().toString());
			}
			redis.close();
			callback.sync();
		} }.async();
	}

	@Override
	public <T> void saveOption(UUID uuid, Option<T> option, DataCallback<?> callback) {
		new Main.Task() { public void run() {
			Redis redis = pool.getClient("powerperms");
			redis.hset(option.type.name, uuid, option.world, option.getMain() == null ? null : option.getMain().toString());
			// A Storage holder is used because the lambda below must capture an effectively final
			// variable, while the set number may be reassigned after hsetnx.
			Storage<String> key = new Storage<String>();
			key.value = redis.hget("temp-" + option.type.data, uuid, "temp-g" + option.type.data, option.world);
			// Allocates the set number the same way as setOption. Dated values already in the set
			// but not in option are kept.
			if (key.value == null) {
				key.value = String.valueOf(redis.incr(option.type.data + ".keys", null));
				if (!redis.hsetnx("temp-" + option.type.data, uuid, "temp-g" + option.type.data, option.world, key.value))
					key.value = redis.hget("temp-" + option.type.data, uuid, "temp-g" + option.type.data, option.world);
			}
			option.getTemp().forEach((date, value) -> redis.hset(
				"temp-" + option.type.name + "-sets." + key.value, uuid, date.rawString(), value == null ? null : value.toString()));
			redis.close();
			callback.sync();
		} }.async();
	}


	@Override
	public void getPermissions(UUID uuid, String world, DataCallback<List<String>> callback) {
		new Main.Task() { public void run() {
			Redis redis = pool.getClient("powerperms");
			// A world with no mapped set number yields an empty list instead of a null result.
			String key = redis.hget("permissions.users", uuid, world);
			List<String> result = new ArrayList<>();
			if (key != null) {
				Set<String> permissions = redis.smembers("permissions.sets:" + key, null);
				result.addAll(permissions);
			}
			callback.setResult(result);
			redis.close();
			callback.call();
		} }.async();
	}

	@Override
	public void getPermissions(UUID uuid, DataCallback<Map<String, List<String>>> callback) {
		new Main.Task() { public void run() {
			Redis redis = pool.getClient("powerperms");
			Map<String,List<String>> permissions = new HashMap<>();
			// Only worlds with a mapped set appear in the result, keyed by their field names in
			// the hash.
			Map<String,String> worlds = redis.hgetAll("permissions.users", uuid);
			for (Map.Entry<String,String> world : worlds.entrySet()) {
				List<String> result = new ArrayList<>();
				result.addAll(redis.smembers("permissions.sets:" + world.getValue(), null));
				permissions.put(world.getKey(), result);
			}
			callback.setResult(permissions);
			redis.close();
			callback.call();
		} }.async();
	}


	@Override
	public void setPermissions(UUID uuid, String world, List<String> permissions, DataCallback<?> callback) {
		new Main.Task() { public void run() {
			// del is true, so the world's set is replaced, and call is true, so addPermissions
			// fires the callback itself.
			addPermissions(uuid, world, callback, true, true, permissions.toArray(new String[permissions.size()]));
		} }.async();
	}


	@Override
	public void setPermissions(UUID uuid, Map<String, List<String>> permissions, DataCallback<?> callback) {
		new Main.Task() { public void run() {
			for (Map.Entry<String,List<String>> entry : permissions.entrySet())
				addPermissions(uuid, entry.getKey(), callback, true, false, entry.getValue().toArray(new String[entry.getValue().size()]));
			callback.call();
		} }.async();
	}


	@Override
	public void addPermission(UUID uuid, String world, String permission, DataCallback<?> callback) {
		new Main.Task() { public void run() {
			// del is false, so the permission is added to the existing set; a set ignores
			// duplicates.
			addPermissions(uuid, world, callback, false, true, permission);
		} }.async();
	}

	// del clears the world's permission set first, call fires the callback once done
	private void addPermissions(UUID uuid, String world, DataCallback<?> callback, boolean del, boolean call, String... permissions) {
		Redis redis = pool.getClient("powerperms");
		String key = redis.hget("permissions.users", uuid, world);
		if (key == null) {
			// A fresh set number comes from the counter. If that set already has members, one more
			// number is tried; if that is taken too, the operation stops and the callback still
			// fires when call is set.
			key = redis.incr("permissions.keys", null) + "";
			Set<String> sets = redis.smembers("permissions.sets:" + key, null);
			if (sets != null && !sets.isEmpty()) {
				plugin.logger.warn("Key " + key + " is already occupied; most likely the key counter is corrupted.");
				plugin.logger.warn("Trying again, if the next key is occupied the operation will be aborted.");
				key = String.valueOf(redis.incr("permissions.keys", null));
				sets = redis.smembers("permissions.sets:" + key, null);
				if (sets != null && !sets.isEmpty()) {
					plugin.logger.error("Key " + key + " is occupied too; the key counter seems to be corruped. Aborting operation...");
					if (call) callback.call();
					redis.close();
					return;
				}
			}
			// The mapping is written only after a free set number is found, and only where no other
			// task wrote one meanwhile: then that one is used.
			if (!redis.hsetnx("permissions.users", uuid, world, key)) key = redis.hget("permissions.users", uuid, world);
		}
		if (del) redis.set("permissions.sets:" + key, null, null);
		redis.sadd("permissions.sets:" + key, null, permissions);
		redis.close();
		if (call) callback.call();
	}

	@Override
	public void removePermission(UUID uuid, String world, String permission, DataCallback<Boolean> callback) {
		new Main.Task() { public void run() {
			Redis redis = pool.getClient("powerperms");
			String key = redis.hget("permissions.users", uuid, world);
			// No mapping means nothing was stored for that world, so the result is false and
			// nothing is written.
			if (key == null) { redis.close(); callback.setResult(false); callback.call(); return; }
			// srem reports how many members were removed, so a nonzero count means the permission
			// was present.
			callback.setResult(redis.srem("permissions.sets:" + key, null, permission) != 0);
			redis.close();
			callback.call();
		} }.async();
	}

	@Override
	public void delete(UUID uuid, DataCallback<?> callback) {
		new Main.Task() { public void run() {
			Redis redis = pool.getClient("powerperms");
			redis.set("rank", uuid, null);
			redis.set("temp-ranks", uuid, null);
			// The temp sets of each option are found through "temp-<data>" (worlds) and
			// "temp-g<data>" (global), so they are cleared before those.
			for (OptionType<?> type : OptionType.values()) {
				redis.set(type.name, uuid, null);
				for (String key : redis.hgetAll("temp-" + type.data, "temp-g" + type.data, uuid).values())
					redis.set("temp-" + type.name + "-sets." + key, uuid, null);
				redis.set("temp-" + type.data, uuid, null);
				redis.set("temp-g" + type.data, uuid, null);
			}
			// The permission sets are found through the permissions.users hash, so they are
			// cleared before that hash is removed.
			for (String key : redis.hvals("permissions.users", uuid))
				redis.set("permissions.sets:" + key, null, null);
			redis.set("permissions.users", uuid, null);
			redis.close();
			callback.call();
		} }.async();
	}

}
