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
        logger = ((Main) Main.getPlugin(Main.class)).logger;
    }

    @Override
    public boolean hasPermission(Permission perm) {
        // Lowercased so that the Permission overload checks the same name as the String overload.
        return hasPermission(perm.getName().toLowerCase());
    }

    @Override
    public boolean hasPermission(String perm) {
        if (super.hasPermission(perm)) {
            logger.debug("super.hasPermission is true");
            return true;
        }
        if (super.hasPermission("*")) {
            logger.debug("* is true");
            return true;
        }
        // A name without a dot has no parent nodes, so only the exact and "*" checks apply.
        if (!perm.contains(".")) {
            logger.debug("Permission doesn't have .");
            return false;
        }
        // Check every parent node wildcard, e.g. "a.*" and "a.b.*" for "a.b.c"
        String[] split = perm.split("\\.");
        // Starts at 1 so the full name is never tried as a prefix; for "a.b.c", i=1 tests "a.*"
        // and i=2 tests "a.b.*".
        for (int i = 1; i < split.length; i++) {
            String currentPerm = split[0];
            for (int j = 1; j < i; j++) {
                currentPerm += "." + split[j];
            }
            if (super.hasPermission(currentPerm + ".*")) {
                logger.debug(currentPerm + ".* is true");
                return true;
            }
        }
        return false;
    }
}
