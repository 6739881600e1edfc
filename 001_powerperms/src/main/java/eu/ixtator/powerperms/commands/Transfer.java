/*
 * Moves a player's ranks, prefix, suffix, build options and permissions to another player by name,
 * or copies them with -c. The source data comes from the loaded state of an online player or from
 * storage. It is written to the target through a chain of DataManager callbacks in which each save
 * starts the next. Without -c the source's stored data is deleted at the end, and an online target
 * also gets the data applied to his loaded state.
 */
package eu.ixtator.powerperms.commands;

import eu.ixtator.core.player.LanguagePlayer;
import eu.ixtator.core.utils.Completes;
import eu.ixtator.core.utils.DataCallback;
import eu.ixtator.core.utils.Placeholders;
import eu.ixtator.core.utils.Storage;
import eu.ixtator.powerperms.Main;
import eu.ixtator.powerperms.data.DataManager;
import eu.ixtator.powerperms.option.Option;
import eu.ixtator.powerperms.option.OptionSet;
import eu.ixtator.powerperms.option.OptionType;
import eu.ixtator.powerperms.option.Ranks;
import eu.ixtator.powerperms.permissible.OfflinePermissiblePlayer;
import eu.ixtator.powerperms.permissible.PermissiblePlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class Transfer implements CommandExecutor, TabCompleter {

    final Main plugin = Main.getPlugin(Main.class);

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        final Completes completes = new Completes(args);

        if (!sender.hasPermission("powerperms.transfer"))
            return completes.list;

        if (args.length == 1 || args.length == 2)
            Bukkit.getOnlinePlayers().forEach(p -> completes.add(p.getName()));

        if (args.length == 3)
            completes.add("-c");

        return completes.list;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        final LanguagePlayer msg = plugin.getPermissiblePlayer(sender);

        // Accepts exactly two names, or two names followed by -c. Any other count or any other
        // third word shows the usage.
        if (args.length < 2 || (args.length == 3 && !args[2].equalsIgnoreCase("-c")) || args.length > 3) {
            msg.sendMessage("transfer-usage", new Placeholders().add("%label%", label).get());

            return true;
        }

        // Names are resolved without requiring either player to be online.
        final OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[0]);
        final OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(args[1]);

        if (offlinePlayer == null) {
            msg.sendMessage("player-not-found", null);

            return true;
        }

        if (offlineTarget == null) {
            msg.sendMessage("transfer-target-not-found", null);

            return true;
        }

        final UUID player = offlinePlayer.getUniqueId();
        final UUID target = offlineTarget.getUniqueId();
        final boolean copy = (args.length == 3 && args[2].equalsIgnoreCase("-c"));
        final DataManager data = plugin.getDataManager();
        // Storage is a mutable holder, which lets the callbacks below share the ranks that are
        // read later on.
        final Storage<Ranks> ranks = new Storage<>();
        final Map<OptionType<?>, OptionSet<?>> options = new HashMap<>();
        final Map<String, List<String>> permissions = new HashMap<>();

        // Saving runs as a chain: ranks, then options, then permissions, then optional delete of the source
        final DataCallback<OfflinePermissiblePlayer> playerCallback = DataCallback.of(permissible -> {
            ranks.value = permissible.getRanks();

            // Each of the three option types is kept as a clone of the source's set.
            Arrays.asList(OptionType.PREFIX, OptionType.SUFFIX, OptionType.BUILD).forEach(t -> options.put(t, permissible.getOptions(t).clone()));

            // Permissions are grouped by world, with a global one under the null key, in their
            // toString form. For example, a negated node "a.b" with expiry "e" is stored as
            // "e:-a.b".
            permissible.getPermissions().forEach(p -> permissions.computeIfAbsent(p.getWorld(), k -> new ArrayList<>()).add(p.toString()));

            // Runs last, and the success message is sent whether or not the target is online.
            final DataCallback<?> finished = DataCallback.of(o -> {
                final Player bukkitTarget = Bukkit.getPlayer(target);

                if (bukkitTarget != null) {
                    final PermissiblePlayer permissibleTarget = plugin.getPermissiblePlayer(bukkitTarget);

                    permissibleTarget.transfer(ranks.value.clone(), options, new ArrayList<>(permissible.getPermissions()), new TransferTarget());
                }

                msg.sendMessage("transfer-success", null);
            });

            // With -c the source keeps its data. Otherwise delete runs first and then finishes the
            // chain.
            final DataCallback<?> permissionsCallback = DataCallback.of(o -> {
                if (copy)
                    finished.onCall(null);
                else
                    data.delete(player, finished);
            });

            final DataCallback<?> optionsCallback = DataCallback.of(o -> data.setPermissions(target, permissions, permissionsCallback));

            final DataCallback<?> ranksCallback = DataCallback.of(o -> {
                final Iterator<Map.Entry<OptionType<?>, OptionSet<?>>> types = options.entrySet().iterator();

                // The holder lets the per-type callback refer to itself once its lambda exists.
                final Storage<DataCallback<?>> callback = new Storage<>();

                // Saves every option of every type one after another before moving on
                callback.value = DataCallback.of(oo -> {
                    if (!types.hasNext()) {
                        optionsCallback.onCall(null);

                        return;
                    }

                    final Map.Entry<OptionType<?>, OptionSet<?>> type = types.next();
                    final Iterator<Map.Entry<String, Option<?>>> optionsit = ((OptionSet) type.getValue()).iterator();

                    // Passes itself to saveOption, so each completed save starts the next option
                    // of this type. When the type is exhausted, control returns to the per-type
                    // callback for the next type.
                    new DataCallback<Object>() {

                        @Override
                        public final void onCall(Object o) {
                            if (!optionsit.hasNext()) {
                                callback.value.onCall(null);

                                return;
                            }

                            final Option option = optionsit.next().getValue();

                            data.saveOption(target, option, this);
                        }
                    }.onCall(null);
                });

                // Starts with the first type. After the last one, optionsCallback saves the
                // permissions.
                callback.value.onCall(null);
            });

            // First link of the chain: ranksCallback runs once the target's rank is saved.
            data.saveRank(target, ranks.value, ranksCallback);
        });

        // Reading the data is the only step that differs between an online and an offline source.
        final Player bukkitPlayer = Bukkit.getPlayer(player);

        if (bukkitPlayer != null) {
            final PermissiblePlayer permissiblePlayer = plugin.getPermissiblePlayer(bukkitPlayer);

            playerCallback.onCall(permissiblePlayer);
        } else {
            OfflinePermissiblePlayer.load(Bukkit.getOfflinePlayer(player), playerCallback);
        }

        return true;
    }

    /**
     * Its constructor is private, so only code inside Transfer can create the token that is passed
     * to transfer.
     */
    public static class TransferTarget {

        private TransferTarget() {

        }
    }
}
