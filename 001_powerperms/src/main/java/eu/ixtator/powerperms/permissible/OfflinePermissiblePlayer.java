package eu.ixtator.powerperms.permissible;

import eu.ixtator.core.player.LanguagePlayer;
import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.core.utils.Storage;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.Permission;
import eu.ixtator.powerperms.data.DataManager;
import eu.ixtator.powerperms.option.Option;
import eu.ixtator.powerperms.option.OptionSet;
import eu.ixtator.powerperms.option.OptionType;
import eu.ixtator.powerperms.option.Ranks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Permission holder for a player who may be offline; holds ranks, personal permissions and
 * options, and writes changes through the DataManager keyed by UUID.
 */
public class OfflinePermissiblePlayer extends LanguagePlayer implements PowerPermsPermissible {
	protected static Main plugin = Main.getPlugin(Main.class);
	
	public final OfflinePlayer offlinePlayer;
	protected String nick;
	protected PermissionAttachment attachment;
	protected List<PermissionAttachment> timedAttachments = new ArrayList<PermissionAttachment>();
	protected Ranks ranks;
	protected List<Permission> permissions;
	protected Map<OptionType<?>, OptionSet<?>> options;
	
	/**
	 * Leaves offlinePlayer null, so any method that reads its UUID or name fails on an instance
	 * built this way.
	 */
	protected OfflinePermissiblePlayer(boolean langInit) {
		super(null, langInit ? plugin.getPlayerManager().getDefaultLanguage() : null);
		this.offlinePlayer = null;
	}
	
	public OfflinePermissiblePlayer(OfflinePlayer player, Ranks ranks, List<Permission> permissions, Map<OptionType<?>, OptionSet<?>> options) {
		// The superclass only gets a Player when the player is online; offline players pass null.
		super(player instanceof Player ? ((Player) player) : null, plugin.getPlayerManager().getDefaultLanguage());
		this.offlinePlayer = player;
		this.nick = player.getName();
		this.ranks = ranks;
		this.permissions = permissions;
		this.options = options;
	}
	
	public boolean isUndercover() {
		return ranks.getUndercover() != null;
	}
	
	public String getNick() {
		return nick;
	}
	
	/**
	 * A null nick resets to the account name, and refresh then rebuilds the display name for
	 * online players.
	 */
	public void setNick(String nick) {
		if (nick == null)
			this.nick = offlinePlayer.getName();
		else
			this.nick = nick;
		
		refresh();
	}
	
	public Ranks getRanks() {
		return ranks;
	}
	
	@Override
	public List<Permission> getPermissions() {
		return this.permissions;
	}
	
	@Override
	public List<Permission> getPermissions(String world) {
		List<Permission> permissions = new ArrayList<Permission>();
		
		// The == test matches global permissions when world is null; equals matches named worlds.
		// Global entries are not included when a world is given.
		this.permissions.stream().filter(p -> p.getWorld() == world || (p.getWorld() != null && p.getWorld().equals(world))).forEach(permissions::add);
		
		return permissions;
	}
	
	@Override
	public void addPermission(Permission permission, DataCallback<Boolean> callback) {
		// Duplicates are rejected before anything is stored, and the callback gets false.
		if (this.permissions.contains(permission)) {
			callback.onCall(false);
			return;
		}
		
		// Memory and the live attachment are updated first; the callback answers true only once
		// the DataManager reports back.
		this.permissions.add(permission);
		refresh();
		
		UUID uuid = offlinePlayer.getUniqueId();
		plugin.getDataManager().addPermission(uuid, permission.getWorld(), permission.toString(), DataCallback.of(d -> callback.onCall(true)));
	}
	
	@Override
	public void removePermission(String permission, String rawExpiry, String world, DataCallback<Boolean> callback) {
		// A leading "-" marks a negated permission; Permission.equals(String) matches it with the "-".
		Permission perm = null;
		
		for (Permission activePermission : getPermissions()) {
			if (activePermission.equals(permission)) {
				perm = activePermission;
				break;
			}
		}
		
		// No matching permission leaves storage untouched and answers false.
		if (perm == null) {
			callback.onCall(false);
			return;
		}
		
		this.permissions.remove(perm);
		refresh();
		
		UUID uuid = offlinePlayer.getUniqueId();
		// Storage is addressed by the given world, not by the world stored on the matched
		// permission.
		plugin.getDataManager().removePermission(uuid, world, perm.toString(), callback);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final <T> OptionSet<T> getOptions(OptionType<T> type) {
		return (OptionSet<T>) options.get(type);
	}
	
	@Override
	public final <T> void setOption(OptionType<T> type, String world, Entry<Date, T> option, DataCallback<?> callback) {
		// The store call is made before refresh, so refresh reads the in-memory options, not
		// anything the store call changes later.
		plugin.getDataManager().setOption(offlinePlayer.getUniqueId(), type, world, option, callback);
		refresh();
	}
	
	@Override
	public final <T> void saveOption(Option<T> option, DataCallback<?> callback) {
		plugin.getDataManager().saveOption(offlinePlayer.getUniqueId(), option, callback);
		refresh();
	}
	
	public void refresh() {
		// Overridden for online players
	}
	
	/**
	 * Loads ranks, then options, then permissions, each request started from the previous
	 * callback, so all three are set before the player is built.
	 */
	public static final void load(OfflinePlayer player, DataCallback<OfflinePermissiblePlayer> callback) {
		plugin.logger.debug("Getting UUID and DataManager");
		UUID uuid = player.getUniqueId();
		DataManager data = plugin.getDataManager();
		
		plugin.logger.debug("Creating variables");
		Storage<Ranks> ranks = new Storage<Ranks>();
		Storage<Map<OptionType<?>, OptionSet<?>>> options = new Storage<Map<OptionType<?>, OptionSet<?>>>();
		List<Permission> permissions = new ArrayList<Permission>();
		
		plugin.logger.debug("Creating callbacks");
		// A null permission map is treated as having no personal permissions.
		DataCallback<Map<String, List<String>>> permissionsCallback = DataCallback.<Map<String, List<String>>>of(perms -> {
			if (perms != null)
				perms.forEach((world, worldPermissions) -> {
					worldPermissions.forEach(permission -> {
						permissions.add(plugin.parsePermission(permission, world));
					});
				});
			
			plugin.logger.debug("Loaded permissions from callback, initializing player");
			// Online players get a PermissiblePlayer built with refresh off, so refresh runs once
			// below after ranks and options are initialized.
			OfflinePermissiblePlayer permissiblePlayer = player instanceof Player ? new PermissiblePlayer(((Player) player), ranks.value, permissions, options.value, false) : new OfflinePermissiblePlayer(player, ranks.value, permissions, options.value);
			ranks.value.initializePermissible(permissiblePlayer);
			options.value.values().forEach(s -> s.initializeOptions(permissiblePlayer));
			
			// Applies permissions and display name only after initialization, then hands the
			// player to the caller.
			permissiblePlayer.refresh();
			callback.onCall(permissiblePlayer);
		});
		
		DataCallback<Map<OptionType<?>, OptionSet<?>>> optionsCallback = DataCallback.<Map<OptionType<?>, OptionSet<?>>>of(playerOptions -> {
			options.value = playerOptions;
			plugin.logger.debug("Loaded options from callback, loading permissions");
			data.getPermissions(uuid, permissionsCallback);
		});
		
		DataCallback<Ranks> ranksCallback = DataCallback.<Ranks>of(playerRanks -> {
			ranks.value = playerRanks;
			plugin.logger.debug("Loaded ranks from callback, loading options");
			data.getOptions(uuid, optionsCallback);
		});
		
		plugin.logger.debug("Callbacks created, loading ranks");
		data.getRanks(uuid, ranksCallback);
	}
}
