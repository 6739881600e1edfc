// Stand-in for the maker's core library: a player (or, without one, the console) that is sent
// messages by key from a Language, with placeholders and & colour codes applied.
package eu.ixtator.core.player;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class LanguagePlayer {

    private final Player languagePlayerTarget;
    private final Language languagePlayerLanguage;

    public LanguagePlayer(Player player, Language language) {
        this.languagePlayerTarget = player;
        this.languagePlayerLanguage = language;
    }

    public Player getPlayer() {
        return languagePlayerTarget;
    }

    public void sendMessage(String key, Map<String, String> placeholders) {
        String text = languagePlayerLanguage == null ? key : languagePlayerLanguage.get(key);
        if (placeholders != null)
            for (Map.Entry<String, String> e : placeholders.entrySet())
                text = text.replace(e.getKey(), String.valueOf(e.getValue()));
        text = ChatColor.translateAlternateColorCodes('&', text);
        if (languagePlayerTarget != null)
            languagePlayerTarget.sendMessage(text);
        else
            Bukkit.getConsoleSender().sendMessage(text);
    }
}
