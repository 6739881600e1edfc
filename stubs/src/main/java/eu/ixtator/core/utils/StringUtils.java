// Stand-in for the maker's core library: text helpers.
package eu.ixtator.core.utils;

import org.bukkit.ChatColor;

public class StringUtils {

    // Turns & colour codes into the server's colour codes.
    public static String colors(String text) {
        return text == null ? null : ChatColor.translateAlternateColorCodes('&', text);
    }
}
