/*
 * Answers rank, prefix, suffix and permission queries for the importer framework by resolving a
 * player's permission data and passing one value to a callback. Every query goes through load,
 * which uses the loaded state of an online player and otherwise loads stored data, so an answer
 * may arrive after the call returns. Creating an instance registers it with PermissionsImporter
 * for the given plugin.
 */
package eu.ixtator.powerperms;

import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.importer.ImporterCallback;
import eu.ixtator.importer.permissions.PermissionsImporter;
import eu.ixtator.powerperms.option.Option;
import eu.ixtator.powerperms.option.OptionType;
import eu.ixtator.powerperms.permissible.OfflinePermissiblePlayer;
import eu.ixtator.powerperms.permissible.PermissiblePlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class PowerPermsImporter implements PermissionsImporter {
    private final Main plugin;

    PowerPermsImporter(final Main plugin) {
        this.plugin = plugin;
        PermissionsImporter.register(plugin, this);
    }

    /**
     * Reports only the name of the player's main rank.
     */
    public void getRank(final OfflinePlayer player, final ImporterCallback<String> callback) {
        load(player, DataCallback.of(perm -> callback.call(perm.getRanks().getMain().name)));
    }

    /**
     * Wraps the single main rank in a one-element mutable list, so this never reports more than
     * one rank.
     */
    @Deprecated
    public void getRanks(final OfflinePlayer player, final ImporterCallback<List<String>> callback) {
        getRank(player, new ImporterCallback<String>() {
            @Override
            public final void onCall(final String rank) {
                callback.call(new ArrayList<>(Arrays.asList(rank)));
            }
        });
    }

    public void getPrefix(final OfflinePlayer player, final ImporterCallback<String> callback) {
        getPrefix(player, null, callback);
    }

    /**
     * A null world, as passed by the two-argument form, is handed unchanged to getOption.
     */
    public void getPrefix(final OfflinePlayer player, final String world, final ImporterCallback<String> callback) {
        load(player, DataCallback.of(perm -> {
            // A player without a value for that world has no option there: the answer is null.
            Option<String> option = perm.getOptions(OptionType.PREFIX).getOption(world);
            callback.call(option == null ? null : option.getMain());
        }));
    }

    /**
     * The ladder argument is ignored, so the answer is the same as without it.
     */
    @Deprecated
    public void getPrefix(final OfflinePlayer player, final String world, final String ladder, final ImporterCallback<String> callback) {
        getPrefix(player, world, callback);
    }

    public void getSuffix(final OfflinePlayer player, final ImporterCallback<String> callback) {
        getSuffix(player, null, callback);
    }

    /**
     * Same lookup as getPrefix but on the suffix options, with a null answer when no option exists
     * for the world.
     */
    public void getSuffix(final OfflinePlayer player, final String world, final ImporterCallback<String> callback) {
        load(player, DataCallback.of(perm -> {
            Option<String> option = perm.getOptions(OptionType.SUFFIX).getOption(world);
            callback.call(option == null ? null : option.getMain());
        }));
    }

    @Deprecated
    public void getSuffix(final OfflinePlayer player, final String world, final String ladder, final ImporterCallback<String> callback) {
        getSuffix(player, world, callback);
    }

    public void hasPermission(final OfflinePlayer player, final String permission, final ImporterCallback<Boolean> callback) {
        hasPermission(player, permission, null, callback);
    }

    /**
     * The world, null in the three-argument form, is passed straight to the player's
     * hasPermission.
     */
    public void hasPermission(final OfflinePlayer player, final String permission, final String world, final ImporterCallback<Boolean> callback) {
        load(player, DataCallback.of(permissible -> callback.call(permissible.hasPermission(permission, world))));
    }

    protected void load(final OfflinePlayer player, final DataCallback<OfflinePermissiblePlayer> callback) {
        // An online player's loaded PermissiblePlayer answers: loading him again would give him a
        // second set of attachments that nothing ever removes.
        PermissiblePlayer online = player instanceof Player ? plugin.getPermissiblePlayer((Player) player) : null;
        if (online != null)
            callback.onCall(online);
        else
            OfflinePermissiblePlayer.load(player, callback);
    }
}
