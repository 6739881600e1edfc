/*
 * The shared contract for holders of permissions and options, used by players and ranks; lookups
 * go through getPermissions(world), and changes report through DataCallback.
 */
package eu.ixtator.powerperms.permissible;

import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.powerperms.Permission;
import eu.ixtator.powerperms.option.Option;
import eu.ixtator.powerperms.option.OptionSet;
import eu.ixtator.powerperms.option.OptionType;

import java.util.List;
import java.util.Map.Entry;

public interface PowerPermsPermissible {
	List<Permission> getPermissions();
	List<Permission> getPermissions(String world);
	
	public default boolean hasPermission(String permission) {
		return hasPermission(permission, null);
	}
	
	/**
	 * A node counts when its name matches ignoring case, it is granted, and it has no expiry or
	 * one still ahead. With a null world only global entries are checked, and a negated match
	 * alone yields false.
	 */
	public default boolean hasPermission(String permission, String world) {
		return getPermissions(world).stream()
			.filter(p ->
				(p.getExpiry() == null || new Date().before(new Date(p.getExpiry())))
				&& p.getPermission().equalsIgnoreCase(permission)
				&& p.getState())
			.findFirst().isPresent();
	}
	
	void addPermission(Permission permission, DataCallback<Boolean> callback);
	void removePermission(String permission, String rawExpiry, String world, DataCallback<Boolean> callback);
	
	<T> OptionSet<T> getOptions(OptionType<T> type);
	<T> void setOption(OptionType<T> type, String world, Entry<Date, T> option, DataCallback<?> callback);
	<T> void saveOption(Option<T> option, DataCallback<?> callback);
}
