// Stand-in for the maker's core library: a paged list of lines (text or chat components) shown
// to a player, 10 lines a page, under a title (%page% = page number) and over a `Page x/y` line.
package eu.ixtator.core.utils;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;

public class TextList {

    private static final int PAGE_SIZE = 10;

    private final Player player;
    private final String title;
    private final ChatColor first;
    private final List<?> lines;

    // The second colour is taken for the caller's sake; the lines come coloured already.
    public TextList(Player player, String title, ChatColor first, ChatColor second, List<?> lines) {
        this.player = player;
        this.title = title;
        this.first = first;
        this.lines = lines;
    }

    public void show(int page) {
        int pages = Math.max(1, (lines.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.min(Math.max(page, 1), pages);
        player.sendMessage(title.replace("%page%", String.valueOf(page)));
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(lines.size(), page * PAGE_SIZE); i++) {
            Object line = lines.get(i);
            if (line instanceof BaseComponent[])
                player.spigot().sendMessage((BaseComponent[]) line);
            else
                player.sendMessage(String.valueOf(line));
        }
        player.sendMessage(first + "Page " + page + "/" + pages);
    }
}
