/*
 * Declares the per-player operations on permissions, prefixes, suffixes and build flags, each
 * keyed by world name with null for all worlds. Every setter takes a DataCallback that hears back
 * once storage has handled the change.
 */
package eu.ixtator.powerperms;

import eu.ixtator.powerperms.data.DataCallback;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface PowerPermsPermissible {

	public List<Permission> getPermissions ();
	public List<Permission> getPermissions (String world);
	public void addPermission (Permission permission, DataCallback<?> callback);
	/**
	 * A leading '-' names the negated node; in the shown implementation the callback gets false
	 * when nothing matched.
	 */
	public void removePermission (String permission, String world,
		DataCallback<Boolean> callback);

	public Map<String, String> getPrefixes ();
	public String getPrefix (String world);
	public void setPrefix (String world, String prefix, DataCallback<?> callback);

	/**
	 * Temp values are strings of raw expiry, ':' and the value; the setters build them from the
	 * given expiry, and a null value clears the world.
	 */
	public Map<String, String> getTempPrefixes ();
	public String getTempPrefix (String world);
	public void setTempPrefix (String world, String prefix,
		Date expiry, DataCallback<?> callback);

	public Map<String, String> getSuffixes ();
	public String getSuffix (String world);
	public void setSuffix (String world, String suffix,
		DataCallback<?> callback);

	public Map<String, String> getTempSuffixes ();
	public String getTempSuffix (String world);
	public void setTempSuffix (String world, String suffix,
		Date expiry, DataCallback<?> callback);

	public Map<String, Boolean> getBuild ();
	public Boolean getBuild (String world);
	public void setBuild (String world, Boolean build,
		DataCallback<?> callback);

	public Map<String, String> getTempBuild ();
	public String getTempBuild (String world);
	public void setTempBuild (String world, Boolean build,
		Date expiry, DataCallback<?> callback);

}
