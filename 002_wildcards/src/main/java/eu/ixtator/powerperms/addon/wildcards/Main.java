package eu.ixtator.powerperms.addon.wildcards;

import eu.ixtator.core.Logger;
import eu.ixtator.core.Plugin;
import eu.ixtator.core.TaigaPlugin;
import eu.ixtator.core.update.UpdateChecker;

import java.lang.reflect.Field;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

    private Field perm;
    Logger logger;
	private UpdateChecker updater;

    @Override
    public void onEnable() {
        updater = new UpdateChecker("powerperms.notify", null, Main.this, null, Plugin.POWERPERMS_WILDCARDS, false);

        String serverPackage = getServer().getClass().getPackage().getName();
        // The last segment of the server implementation package is the version tag that
        // CraftBukkit puts in its package names, so the entity package must be built at runtime.
        String version = serverPackage.substring(serverPackage.lastIndexOf('.') + 1);

        String entityPackage = "org.bukkit.craftbukkit." + version + ".entity.";
        logger = ((TaigaPlugin)getServer().getPluginManager().getPlugin("PowerPerms")).logger;
        logger.info("Using package " + entityPackage);

        // The permissible of a player is held in the private "perm" field of CraftHumanEntity
        try {
            // If lookup fails, the method returns before any permissible is swapped or listeners
            // registered, so the plugin stays inert.
            perm = Class.forName(entityPackage + "CraftHumanEntity").getDeclaredField("perm");
        } catch (NoSuchFieldException e) {
            logger.error("Couldn't get field", e);
            return;
        } catch (SecurityException e) {
            logger.error("Security issue", e);
            return;
        } catch (ClassNotFoundException e) {
            logger.error("Couldn't get class", e);
            return;
        }

        // Players already online when the plugin loads never fire a join event, so the handler is
        // run for each of them by hand.
        for (Player p : Bukkit.getOnlinePlayers()) {
            onPlayerJoin(new PlayerJoinEvent(p, ""));
        }
        getServer().getPluginManager().registerEvents(this, this);
        logger.info("PowerPerms Wildcards v1.0 has been enabled.");
    }

    @Override
    public void onDisable() {
		updater.cancel();
        // Each online player gets a plain PermissibleBase back, so no player keeps this plugin's
        // permissible once it is disabled.
        for (Player p : Bukkit.getOnlinePlayers()) {
            onPlayerQuit(new PlayerQuitEvent(p, ""));
        }
        logger.info("PowerPerms Wildcards v1.0 has been disabled.");
    }

    /**
     * LOWEST, so the permissible is swapped before other plugins attach permissions to it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent e) {
        try {
            // The field is private, so access is opened only for the write and closed again right
            // after.
            perm.setAccessible(true);
            perm.set(e.getPlayer(), new PowerPermsPermissible(e.getPlayer()));
            perm.setAccessible(false);
        } catch (IllegalArgumentException e1) {
            logger.error("Illegal argument", e1);
        } catch (IllegalAccessException e1) {
            logger.error("Illegal access", e1);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        try {
            perm.setAccessible(true);
            // A fresh PermissibleBase drops any attachments that were held by the replaced
            // permissible.
            perm.set(e.getPlayer(), new PermissibleBase(e.getPlayer()));
            perm.setAccessible(false);
        } catch (IllegalArgumentException e1) {
            logger.error("Illegal argument", e1);
        } catch (IllegalAccessException e1) {
            logger.error("Illegal access", e1);
        }
    }
}
