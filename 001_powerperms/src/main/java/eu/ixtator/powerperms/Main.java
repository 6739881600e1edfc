/*
 * Plugin entry point: on enable it wires the commands and listeners, loads config.yml, builds the
 * rank map, picks a storage backend and then loads any players already online. The order matters
 * because registerConfig sets dataManager, and reloadPlayers runs only once it is non-null. Ranks
 * are built in two passes, so inheritance can name a rank defined later in the file. The finished
 * map replaces ranks in one assignment. Task lets callers run work on the main thread or off it.
 */
package eu.ixtator.powerperms;

import eu.ixtator.core.TaigaPlugin;
import eu.ixtator.core.player.LanguagePlayer;
import eu.ixtator.core.player.PlayerManager;
import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.powerperms.commands.Nick;
import eu.ixtator.powerperms.commands.PowerPerms;
import eu.ixtator.powerperms.commands.RankCmd;
import eu.ixtator.powerperms.commands.Transfer;
import eu.ixtator.powerperms.commands.Undercover;
import eu.ixtator.powerperms.data.DataManager;
import eu.ixtator.powerperms.data.Flatfile;
import eu.ixtator.powerperms.data.RedisData;
import eu.ixtator.powerperms.data.SQL;
import eu.ixtator.powerperms.events.Build;
import eu.ixtator.powerperms.events.PlayerChangedWorld;
import eu.ixtator.powerperms.events.PlayerJoin;
import eu.ixtator.powerperms.events.PlayerQuit;
import eu.ixtator.powerperms.option.Option;
import eu.ixtator.powerperms.option.OptionSet;
import eu.ixtator.powerperms.option.OptionType;
import eu.ixtator.powerperms.permissible.OfflinePermissiblePlayer;
import eu.ixtator.powerperms.permissible.PermissiblePlayer;
import eu.ixtator.powerperms.permissible.Rank;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

public class Main extends TaigaPlugin {
	/**
	 * Held by the storage tasks that share one SQL statement slot.
	 */
	public static final Object LOCK = new Object();
	/**
	 * Splits an optional 14-digit expiry prefix from the node, e.g. "12345678901234:-fly" gives
	 * group 1 "12345678901234" and group 2 "-fly"; a raw node without the prefix does not match.
	 */
	private static final Pattern PERMISSION = Pattern.compile("(\\d{14}):(.*)");
	
	/**
	 * Ranks by lower-case name; the key null holds the rank that config "default" names.
	 */
	public Map<String, Rank> ranks = new HashMap<String, Rank>();
	/**
	 * Holds one PermissiblePlayer per online player; entries are added by the load callback in
	 * reloadPlayers.
	 */
	private final PlayerManager<PermissiblePlayer> playerManager = new PlayerManager<PermissiblePlayer>(this);
	/**
	 * Stays null until registerConfig runs, and stays null if the Redis connection fails.
	 */
	private DataManager dataManager;
	
	public void onEnable() {
        PluginDescriptionFile pdfFile = this.getDescription();
        Logger logger = this.getLogger();
        
        if(registerCommands()) logger.info("Registered commands successfully.");
        else logger.info("Couldn't register commands");
        
        if(registerEvents()) logger.info("Registered events successfully.");
        else logger.info("Couldn't register events.");
        
        if(registerConfig()) logger.info("Registered and loaded config successfully.");
        else logger.info("Couldn't register config.");
        
        // Only players already online when the plugin enables are loaded here; this is skipped
        // when no storage backend was set up.
        if(Bukkit.getOnlinePlayers().size() > 0 && dataManager != null) reloadPlayers();
        
        logger.info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been enabled.");
	}
	
	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		Logger logger = this.getLogger();
		
		// Each online player's PermissiblePlayer is closed so it can release what it holds before
		// the plugin goes down.
		if(Bukkit.getOnlinePlayers().size() > 0) playerManager.getPlayers().forEach(PermissiblePlayer::close);
		
		logger.info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been disabled.");
	}
	
	public boolean registerCommands() {
		PowerPerms powerPerms = new PowerPerms();
		getCommand("powerperms").setExecutor(powerPerms);
		getCommand("powerperms").setTabCompleter(powerPerms);
		
		RankCmd rank = new RankCmd();
		getCommand("rank").setExecutor(rank);
		getCommand("rank").setTabCompleter(rank);
		
		Nick nick = new Nick();
		getCommand("nick").setExecutor(nick);
		getCommand("nick").setTabCompleter(nick);
		
		Transfer transfer = new Transfer();
		getCommand("transfer").setExecutor(transfer);
		getCommand("transfer").setTabCompleter(transfer);
		
		Undercover undercover = new Undercover();
		getCommand("undercover").setExecutor(undercover);
		getCommand("undercover").setTabCompleter(undercover);
		return true;
	}
	
	public boolean registerEvents() {
		PluginManager pm = getServer().getPluginManager();
		
		pm.registerEvents(new PlayerJoin(), this);
		pm.registerEvents(new PlayerQuit(), this);
		pm.registerEvents(new PlayerChangedWorld(), this);
		pm.registerEvents(new Build(), this);
		return true;
	}
	
	private boolean registerConfig() {
		try {
			if(!getDataFolder().exists()) getDataFolder().mkdirs();
			File file = new File(getDataFolder(), "config.yml");
			
			if(!file.exists()) {
				getLogger().info("Config file not found. Creating...");
				saveDefaultConfig();
			}
			else
				getLogger().info("Config file found. Loading...");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Keys absent from the file take the bundled defaults.
		getConfig().options().copyDefaults(true);
		getConfig("messages.yml");
		
		// Ranks are read before the backend is chosen, so they come from config.yml alone.
		loadRanks();
		dataManager = loadDataManager();
		// A null manager means the Redis branch already disabled the plugin, so the importer is
		// never created.
		if(dataManager == null) return false;
		new PowerPermsImporter(this);
		
		if(getConfig() != null) return true;
		else return false;
	}
	
	private DataManager loadDataManager() {
		ConfigurationSection config = getConfig("config.yml");
		// The lower-cased storage name picks both the case and the section, e.g. "MySQL" reads the
		// "mysql" section; any unmatched value, "flatfile" included, falls through to Flatfile.
		String storage = config.getString("storage", "flatfile").toLowerCase();
		ConfigurationSection section = config.getConfigurationSection(storage);
		switch(storage) {
			case "sqlite":
				return SQL.SQLite(this, section.getString("file"));
			case "mysql":
				return SQL.MySQL(this, section.getString("host"), section.getInt("port"), section.getString("user"), section.getString("password"), section.getString("database"));
			case "mariadb":
				return SQL.MariaDB(this, section.getString("host"), section.getInt("port"), section.getString("user"), section.getString("password"), section.getString("database"));
			case "redis":
				try {
					return new RedisData(this, section.getString("host"), section.getInt("port"), section.getString("password"));
				} catch(RuntimeException e) {
					// A failed connection disables the plugin and returns null, which
					// registerConfig reports as a config failure.
					logger.error("Couldn't connect to Redis", e);
					logger.error("No data manager initialised, disabling plugin...");
					getServer().getPluginManager().disablePlugin(this);
					return null;
				}
			default:
				return new Flatfile(this);
		}
	}
	
	public DataManager getDataManager() {
		return dataManager;
	}
	
	public PlayerManager<PermissiblePlayer> getPlayerManager() {
		return playerManager;
	}
	
	public PermissiblePlayer getPermissiblePlayer(Player player) {
		return playerManager.getPlayer(player);
	}
	
	/**
	 * A non-player sender gets a PermissiblePlayer without a player, which speaks to the console.
	 */
	public LanguagePlayer getPermissiblePlayer(CommandSender sender) {
		if(sender instanceof Player) return getPermissiblePlayer((Player) sender);
		return new PermissiblePlayer(true);
	}
	
	/**
	 * Sends a message to the console and to every online player with powerperms.notify.
	 */
	public void notify(String key, Map<String, String> placeholders) {
		// The console copy goes through a LanguagePlayer with no player; each notified player also
		// gets the default language, not one of their own.
		new LanguagePlayer(null, playerManager.getDefaultLanguage()).sendMessage(key, placeholders);
		for(Player player : Bukkit.getOnlinePlayers())
			if(player.hasPermission("powerperms.notify")) new LanguagePlayer(player, playerManager.getDefaultLanguage()).sendMessage(key, placeholders);
	}
	
	/**
	 * The reverse of Permission.toString(): [yyyyMMddHHmmss:][-]node.
	 */
	public Permission parsePermission(String raw, String world) {
		String expiry = null;
		Matcher matcher = PERMISSION.matcher(raw);
		if(matcher.matches()) {
			expiry = matcher.group(1);
			raw = matcher.group(2);
		}
		// A leading "-" marks a denied node and is stripped, e.g. "-fly" gives node "fly" with
		// state false, while "fly" gives state true and a null expiry.
		boolean state = !raw.startsWith("-");
		return new Permission(state ? raw : raw.substring(1), state, world, expiry);
	}
	
	/**
	 * Loads every player online again, closing what they held before.
	 */
	public void reloadPlayers() {
		for(Player player : Bukkit.getOnlinePlayers()) {
			PermissiblePlayer old = playerManager.getPlayer(player);
			// The old entry is closed first; the new one is registered only when the load callback
			// fires, which may be later.
			if(old != null) old.close();
			OfflinePermissiblePlayer.load(player, DataCallback.of(permissible -> playerManager.registerPlayer((PermissiblePlayer) permissible)));
		}
	}
	
	/**
	 * Reads the ranks from config.yml as permissible/Rank writes them: ranks.<name>.global. and
	 * ranks.<name>.worlds.<world>.
	 */
	public void loadRanks() {
		ConfigurationSection config = getConfig("config.yml");
		// The map is built locally and assigned at the end, so this.ranks never holds a half-built
		// map.
		Map<String, Rank> ranks = new HashMap<String, Rank>();
		Map<Rank, Map<String, ConfigurationSection>> scopes = new HashMap<Rank, Map<String, ConfigurationSection>>();
		ConfigurationSection section = config.getConfigurationSection("ranks");
		// A missing ranks section yields no ranks, and the null key then maps to null.
		for(String name : section == null ? new HashSet<String>() : section.getKeys(false)) {
			Map<String, ConfigurationSection> rankScopes = new HashMap<String, ConfigurationSection>();
			// The null key stands for the global scope; every other key is a world name.
			if(section.isConfigurationSection(name + ".global")) rankScopes.put(null, section.getConfigurationSection(name + ".global"));
			ConfigurationSection worlds = section.getConfigurationSection(name + ".worlds");
			if(worlds != null) for(String world : worlds.getKeys(false)) rankScopes.put(world, worlds.getConfigurationSection(world));
			
			List<Permission> permissions = new ArrayList<Permission>();
			Map<OptionType<?>, OptionSet<?>> options = new HashMap<OptionType<?>, OptionSet<?>>();
			// Permissions and options are filled after the Rank exists because each Option
			// loadOptions builds needs the rank itself.
			Rank rank = new Rank(name, permissions, options);
			rankScopes.forEach((world, scope) -> scope.getStringList("permissions").forEach(p -> permissions.add(parsePermission(p, world))));
			for(OptionType<?> type : OptionType.values()) options.put(type, loadOptions(rank, type, rankScopes));
			// Only the lookup key is lower-cased; the Rank keeps the name as written.
			ranks.put(name.toLowerCase(), rank);
			scopes.put(rank, rankScopes);
		}
		// This second pass runs after every rank exists, so file order does not matter; unknown
		// names are logged and dropped.
		scopes.forEach((rank, rankScopes) -> {
			Map<String, Set<Rank>> inheritances = new HashMap<String, Set<Rank>>();
			rankScopes.forEach((world, scope) -> {
				Set<Rank> inherited = new HashSet<Rank>();
				scope.getStringList("inheritance").forEach(n -> {
					if(ranks.containsKey(n.toLowerCase())) inherited.add(ranks.get(n.toLowerCase()));
					else logger.warn("Rank " + rank.name + " inherits unknown rank " + n);
				});
				inheritances.put(world, inherited);
			});
			rank.setInheritances(inheritances);
		});
		// Maps the null key to the rank named by "default", e.g. "Member" finds "member"; if no
		// such rank exists, null maps to null.
		ranks.put(null, ranks.get(config.getString("default", "default").toLowerCase()));
		this.ranks = ranks;
	}
	
	@SuppressWarnings("unchecked")
	private <T> OptionSet<T> loadOptions(Rank rank, OptionType<T> type, Map<String, ConfigurationSection> scopes) {
		Map<String, Option<T>> options = new HashMap<String, Option<T>>();
		scopes.forEach((world, scope) -> {
			ConfigurationSection temps = scope.getConfigurationSection("temp-" + type.data);
			// A scope with neither a type.name value nor a temp- section adds no Option for that
			// world.
			if(!scope.contains(type.name) && temps == null) return;
			// The TreeMap keeps the timed values ordered by Date.
			Map<Date, T> temp = new TreeMap<Date, T>();
			if(temps != null) for(String raw : temps.getKeys(false)) {
				try {
					// A key that Date rejects is logged and skipped; the remaining keys still
					// load.
					temp.put(new Date(raw), (T) temps.get(raw));
				} catch(IllegalArgumentException e) {
					logger.error("Invalid date " + raw + " for rank " + rank.name);
				}
			}
			// The base value can be null when a scope has only timed values.
			options.put(world, new Option<T>(type, world, rank, (T) scope.get(type.name), temp));
		});
		return new OptionSet<T>(type, options);
	}
	
	/**
	 * A piece of work run on the main thread (sync) or off it (async).
	 */
	public static abstract class Task implements Runnable {
		public abstract void run();
		
		public void sync() {
			// On the main thread the task runs at once; from any other thread it is scheduled for
			// the server thread.
			if(Bukkit.isPrimaryThread()) run();
			else Bukkit.getScheduler().runTask(getPlugin(Main.class), this);
		}
		
		public void async() {
			// The task is always handed to the scheduler, even when already off the main thread.
			Bukkit.getScheduler().runTaskAsynchronously(getPlugin(Main.class), this);
		}
	}
}
