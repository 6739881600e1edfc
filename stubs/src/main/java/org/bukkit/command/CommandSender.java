// Stand-in for Bukkit's CommandSender: who runs a command and receives its messages.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();
}
