package eu.ixtator.powerperms.addon.wildcards;

import eu.ixtator.core.Logger;
import eu.ixtator.core.Plugin;
import eu.ixtator.core.TaigaPlugin;
import eu.ixtator.core.update.UpdateChecker;

import java.lang.reflect.Field;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

    private Field perm;
    private Field attachments;
    Logger logger;
	private UpdateChecker updater;

    @Override
    public void onEnable() {
        updater = new UpdateChecker("powerperms.notify", null, this, null, Plugin.POWERPERMS_WILDCARDS, false);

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
            // registered, so the plugin stays inert (perm, looked up last, stays null).
            // The attachments of a PermissibleBase, carried over to each permissible swapped in
            attachments = PermissibleBase.class.getDeclaredField("attachments");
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
        // Each online player gets a plain PermissibleBase back, with its attachments, so no player
        // keeps this plugin's permissible once it is disabled (none was swapped if lookup failed).
        if (perm != null) for (Player p : Bukkit.getOnlinePlayers()) {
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
            // The fields are private, so access is opened only for the swap and closed again right
            // after; the attachments that other plugins added before are carried over.
            perm.setAccessible(true);
            perm.set(e.getPlayer(), carry(perm.get(e.getPlayer()), new PowerPermsPermissible(e.getPlayer())));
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
            // A fresh PermissibleBase takes over the attachments that were held by the replaced
            // permissible, so their plugins can still remove them.
            perm.set(e.getPlayer(), carry(perm.get(e.getPlayer()), new PermissibleBase(e.getPlayer())));
            perm.setAccessible(false);
        } catch (IllegalArgumentException e1) {
            logger.error("Illegal argument", e1);
        } catch (IllegalAccessException e1) {
            logger.error("Illegal access", e1);
        }
    }

    /** Adds the attachments of the old permissible to the new one and returns the new one. */
    @SuppressWarnings("unchecked")
    private PermissibleBase carry(Object old, PermissibleBase permissible) throws IllegalAccessException {
        attachments.setAccessible(true);
        ((List<PermissionAttachment>) attachments.get(permissible)).addAll((List<PermissionAttachment>) attachments.get(old));
        attachments.setAccessible(false);
        return permissible;
    }
}
