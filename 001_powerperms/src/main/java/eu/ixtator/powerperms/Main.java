package eu.ixtator.powerperms;

import eu.ixtator.powerperms.commands.Nick;
import eu.ixtator.powerperms.commands.PowerPerms;
import eu.ixtator.powerperms.commands.Rank;
import eu.ixtator.powerperms.events.PlayerChangedWorld;
import eu.ixtator.powerperms.events.PlayerJoin;
import eu.ixtator.powerperms.events.PlayerQuit;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
	/**
	 * Maps each online player's UUID to the attachment this plugin gave them, so it can be removed
	 * again on quit, reload or disable.
	 */
	public static HashMap<UUID, PermissionAttachment> hashmap = new HashMap<UUID, PermissionAttachment>();
	
	public void onEnable() {
        PluginDescriptionFile pdfFile = this.getDescription();
        Logger logger = this.getLogger();
        
        // Each register step always returns true, so the failure messages never show unless a step
        // throws.
        if(registerCommands()) logger.info("Registered commands successfully.");
        else logger.info("Couldn't register commands");
        
        if(registerEvents()) logger.info("Registered events successfully.");
        else logger.info("Couldn't register events.");
        
        if(registerConfig()) logger.info("Registered and loaded config successfully.");
        else logger.info("Couldn't register config.");
        
        // Players already online when the plugin enables (for example after a server reload) get
        // no join event, so their permissions are attached here.
        if(Bukkit.getOnlinePlayers().size() > 0) Permissions.add(this);
        
        logger.info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been enabled.");
	}
	
	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		Logger logger = this.getLogger();
		
		// Removes every attachment this plugin added, so online players do not keep its
		// permissions once it is disabled.
		if(Bukkit.getOnlinePlayers().size() > 0) Permissions.clear();
		
		logger.info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been disabled.");
	}
	
	public boolean registerCommands() {
		getCommand("rank").setExecutor(new Rank(this));
		
		getCommand("nick").setExecutor(new Nick(this));
		
		getCommand("powerperms").setExecutor(new PowerPerms(this));
		return true;
	}
	
	public boolean registerEvents() {
		PluginManager pm = getServer().getPluginManager();
		
		pm.registerEvents(new PlayerJoin(this), this);
		pm.registerEvents(new PlayerQuit(), this);
		pm.registerEvents(new PlayerChangedWorld(this), this);
		return true;
	}
	
	private boolean registerConfig() {
		try {
			// Creates the data folder first so that saveDefaultConfig has a place to write
			// config.yml.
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
		
		// Copies defaults from the bundled config into the loaded one, so missing keys still
		// resolve to default values.
		getConfig().options().copyDefaults(true);
		
		if(getConfig() != null) return true;
		else return false;
	}
}
