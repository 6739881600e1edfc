// Stand-in for Bukkit's PermissibleBase: attachments applied in the order they were added (a later
// one overrides an earlier one for the same node); a node set nowhere is true for operators only.
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class PermissibleBase implements Permissible {
    private final ServerOperator opable;
    private final List<PermissionAttachment> attachments = new ArrayList<>();

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
    }

    @Override
    public boolean isOp() {
        return opable != null && opable.isOp();
    }

    /** The value the attachments give the node, or null when none sets it. */
    private synchronized Boolean lookup(String name) {
        if (name == null)
            throw new IllegalArgumentException("Permission name cannot be null");
        String lower = name.toLowerCase(Locale.ROOT);
        Boolean value = null;
        for (PermissionAttachment attachment : attachments) {
            Boolean v = attachment.get(lower);
            if (v != null)
                value = v;
        }
        return value;
    }

    @Override
    public boolean hasPermission(String name) {
        Boolean value = lookup(name);
        // An unset node falls back to operator status here; Bukkit first uses a registered
        // permission's own default.
        return value != null ? value : isOp();
    }

    /** Whether an attachment sets the node, true or false. */
    public boolean isPermissionSet(String name) {
        return lookup(name) != null;
    }

    @Override
    public boolean hasPermission(Permission perm) {
        // Only the name counts here; Bukkit also expands the permission's child nodes.
        return hasPermission(perm.getName());
    }

    @Override
    public synchronized PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin);
        attachments.add(attachment);
        return attachment;
    }

    /**
     * The attachment is removed by a main-thread task after the given ticks, as on the server
     * through the player (whose permissible may have been swapped since); if it is gone already,
     * nothing happens.
     */
    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value, int ticks) {
        PermissionAttachment attachment = addAttachment(plugin);
        attachment.setPermission(name, value);
        Permissible owner = opable instanceof Permissible ? (Permissible) opable : this;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                owner.removeAttachment(attachment);
            } catch (IllegalArgumentException e) {
                // removed before
            }
        }, ticks);
        return attachment;
    }

    @Override
    public synchronized void removeAttachment(PermissionAttachment attachment) {
        if (attachment == null)
            throw new IllegalArgumentException("Attachment cannot be null");
        if (!attachments.remove(attachment))
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + this);
    }
}
