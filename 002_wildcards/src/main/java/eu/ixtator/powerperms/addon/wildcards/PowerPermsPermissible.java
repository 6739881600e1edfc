package eu.ixtator.powerperms.addon.wildcards;

import eu.ixtator.core.Logger;

import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.ServerOperator;

/**
 * Adds wildcard matching on top of Bukkit's exact permission checks.
 */
public class PowerPermsPermissible extends PermissibleBase {
    private Logger logger;

    public PowerPermsPermissible(ServerOperator opable) {
        super(opable);
        logger = Main.getPlugin(Main.class).logger;
    }

    @Override
    public boolean hasPermission(Permission perm) {
        // Lowercased so that the Permission overload checks the same name as the String overload.
        return hasPermission(perm.getName().toLowerCase());
    }

    @Override
    public boolean hasPermission(String perm) {
        // A node that is set, true or false, decides: the node itself first, then the nearest
        // parent wildcard, then "*"; a node set nowhere gets the default (true for operators).
        if (isPermissionSet(perm)) {
            logger.debug(perm + " is set");
            return super.hasPermission(perm);
        }
        // Check every parent node wildcard, nearest first, e.g. "a.b.*" and then "a.*" for "a.b.c";
        // a name without a dot has no parent nodes, so the loop tries none.
        String[] split = perm.split("\\.");
        // Stops at 1 so the full name is never tried as a prefix; for "a.b.c", i=2 tests "a.b.*"
        // and i=1 tests "a.*".
        for (int i = split.length - 1; i >= 1; i--) {
            String currentPerm = split[0];
            for (int j = 1; j < i; j++) {
                currentPerm += "." + split[j];
            }
            if (isPermissionSet(currentPerm + ".*")) {
                logger.debug(currentPerm + ".* is set");
                return super.hasPermission(currentPerm + ".*");
            }
        }
        if (isPermissionSet("*")) {
            logger.debug("* is set");
            return super.hasPermission("*");
        }
        return super.hasPermission(perm);
    }
}
