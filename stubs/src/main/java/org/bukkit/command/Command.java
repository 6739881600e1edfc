// Stand-in for Bukkit's Command: a named command with aliases and a usage text.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String usage = "";
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    /** Without a completer: the names of online players that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        // Bukkit returns an empty list for no arguments and skips players the sender can't see;
        // this stub does neither.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last))
                names.add(player.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
