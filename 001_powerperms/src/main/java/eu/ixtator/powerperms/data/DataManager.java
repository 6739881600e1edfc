/*
 * Defines the storage contract for one player's data, keyed by UUID: a main rank plus dated
 * temporary ranks, per-type options, and permission lists per world. Every method hands its
 * result, or just completion, to a DataCallback instead of returning it, so an implementation may
 * finish the work later. In the shown implementations a null world means the global scope and a
 * null date key means the permanent value.
 */
package eu.ixtator.powerperms.data;

import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.powerperms.option.Option;
import eu.ixtator.powerperms.option.OptionSet;
import eu.ixtator.powerperms.option.OptionType;
import eu.ixtator.powerperms.option.Ranks;
import eu.ixtator.powerperms.permissible.Rank;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public interface DataManager {

	abstract void getRanks(UUID uuid, DataCallback<Ranks> callback);

	/**
	 * A null date key sets the permanent rank; otherwise it sets the temporary rank for that date.
	 * In the shown implementations a null rank value removes the entry.
	 */
	abstract void setRank(UUID uuid, Entry<Date, Rank> rank, DataCallback<?> callback);

	abstract void saveRank(UUID uuid, Ranks ranks, DataCallback<?> callback);

	abstract void getOptions(UUID uuid, DataCallback<Map<OptionType<?>, OptionSet<?>>> callback);

	/**
	 * Same key rule as setRank: a null date writes the option's main value, any other date a
	 * temporary value, and world is null for global.
	 */
	abstract <T> void setOption(UUID uuid, OptionType<T> type, String world, Entry<Date, T> option,
		DataCallback<?> callback);

	abstract <T> void saveOption(UUID uuid, Option<T> option, DataCallback<?> callback);

	abstract void getPermissions(UUID uuid, String world, DataCallback<List<String>> callback);

	abstract void getPermissions(UUID uuid, DataCallback<Map<String, List<String>>> callback);

	abstract void setPermissions(UUID uuid, String world, List<String> permissions, DataCallback<?> callback);

	abstract void setPermissions(UUID uuid, Map<String, List<String>> permissions, DataCallback<?> callback);

	abstract void addPermission(UUID uuid, String world, String permission, DataCallback<?> callback);

	/**
	 * The Boolean result tells whether the permission was present and got removed.
	 */
	abstract void removePermission(UUID uuid, String world, String permission, DataCallback<Boolean> callback);

	abstract void delete(UUID uuid, DataCallback<?> callback);

}
