// Stand-in for the maker's core library: a plugin's messages, read from its messages.yml.
package eu.ixtator.core.player;

import eu.ixtator.core.TaigaPlugin;

public class Language {

    private final TaigaPlugin plugin;

    public Language(TaigaPlugin plugin) {
        this.plugin = plugin;
    }

    // The text for the key, or the key itself when messages.yml has none.
    public String get(String key) {
        String text = plugin.getConfig("messages.yml").getString(key);
        return text == null ? key : text;
    }
}
