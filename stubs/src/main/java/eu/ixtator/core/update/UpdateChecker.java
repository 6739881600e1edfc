// Stand-in for the maker's core library: the update checker. The maker's update service can't be
// reached here, so this plain stand-in does nothing (no network, no tasks).
package eu.ixtator.core.update;

import eu.ixtator.core.Plugin;

public class UpdateChecker {

    public UpdateChecker(String permission, String message, org.bukkit.plugin.Plugin plugin, String link, Plugin product, boolean notify) {
    }

    public void cancel() {
    }
}
