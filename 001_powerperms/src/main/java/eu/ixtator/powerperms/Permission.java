/*
 * Holds one permission node with its granted or negated state, an optional world and an optional
 * expiry text, all fixed at construction. The shorter constructors leave world and expiry null.
 * Both equals forms and toString write a negated node with a leading "-".
 */
package eu.ixtator.powerperms;

public class Permission {

    private final String permission;
    private final boolean state;
    private final String world;
    private final String expiry;

    public Permission(final String permission, final boolean state) {
        this(permission, state, null);
    }

    public Permission(final String permission, final boolean state, final String world) {
        this(permission, state, world, null);
    }

    public Permission(final String permission, final boolean state, final String world, final String expiry) {
        this.permission = permission;
        this.state = state;
        this.world = world;
        this.expiry = expiry;
    }

    public String getPermission() {
        return this.permission;
    }

    public boolean getState() {
        return this.state;
    }

    public String getWorld() {
        return this.world;
    }

    public String getExpiry() {
        return this.expiry;
    }

    /**
     * Matches raw node text without regard to case: a granted "a.b" matches "A.B", while a negated
     * one matches only "-a.b".
     */
    public boolean equals(final String permission) {
        return (this.state ? permission.equalsIgnoreCase(this.permission) : permission.equalsIgnoreCase("-" + this.permission));
    }

    @Override
    public boolean equals(Object permission) {
        if (!(permission instanceof Permission))
            return false;

        final Permission perm = (Permission) permission;

        if (perm.getState() != this.state)
            return false;

        // Rejects a pair where exactly one world is null. The next check then skips two nulls,
        // because they are the same reference, and compares two non-null worlds with equals.
        if (perm.getWorld() == null ^ this.world == null)
            return false;

        if (perm.getWorld() != this.world && !perm.getWorld().equals(this.world))
            return false;

        // Node names compare without regard to case, while world and expiry must match exactly.
        if (!perm.getPermission().equalsIgnoreCase(this.permission))
            return false;

        if (perm.getExpiry() == null ^ this.expiry == null)
            return false;

        if (perm.getExpiry() != this.expiry && !perm.getExpiry().equals(this.expiry))
            return false;

        return true;
    }

    @Override
    public String toString() {
        String permission = "";

        // Builds the stored form: expiry "e", negated, node "a.b" gives "e:-a.b", and a granted
        // node with no expiry is just "a.b".
        if (this.expiry != null)
            permission += this.expiry + ":";

        if (!this.state)
            permission += "-";

        return permission + this.permission;
    }
}
