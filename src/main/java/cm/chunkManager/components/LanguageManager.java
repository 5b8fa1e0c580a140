/*
 * Loads every YAML file in the data folder's lang directory into a map keyed by lowercase file
 * name, after first copying out any missing bundled English or Spanish file, and serves coloured
 * messages from the selected language. The constructor runs a full reload, and each reload ends by
 * re-selecting the language the configuration manager names, so that manager must already be set
 * up on the plugin. Lookups try the current language, then English, then give back the key itself.
 * Reloads build new maps and swap them in whole, so a reader sees either the old set or the new
 * one.
 */
package cm.chunkManager.components;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

import cm.chunkManager.ChunkManager;

/** Messages from lang/<code>.yml in the data folder; missing keys fall back to English, then to the key. */
public class LanguageManager {
    private static final String[] BUNDLED = {"en", "es"};
    private static final String DEFAULT = "en";

    private final ChunkManager plugin;
    private volatile Map<String, YamlConfiguration> languages = Collections.emptyMap();
    private volatile Map<String, String> names = Collections.emptyMap();
    private volatile String current = DEFAULT;

    public LanguageManager(ChunkManager plugin) {
        this.plugin = plugin;
        reloadLanguages();
    }

    /** Copies missing bundled files, re-reads every lang/*.yml and the configured language. */
    public void reloadLanguages() {
        File dir = new File(plugin.getDataFolder(), "lang");
        for (String code : BUNDLED)
            if (!new File(dir, code + ".yml").exists())
                plugin.saveResource("lang/" + code + ".yml", false);

        Map<String, YamlConfiguration> langs = new LinkedHashMap<>();
        Map<String, String> display = new LinkedHashMap<>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".yml"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                // Strips the four characters of ".yml" and lowercases the rest, so ES.yml and
                // es.yml both become es; whichever file sorts later replaces the earlier one under
                // that code.
                String code = f.getName().substring(0, f.getName().length() - 4).toLowerCase();
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
                langs.put(code, yml);
                display.put(code, yml.getString("language-name", code));
            }
        }
        languages = langs;
        names = Collections.unmodifiableMap(display);
        setLanguage(plugin.getConfigManager().getLanguage());
    }

    public void setLanguage(String code) {
        String lc = code == null ? DEFAULT : code.toLowerCase();
        // An unknown or null code falls back to en; if no en file was loaded either, every lookup
        // misses and getMessage returns the key unchanged.
        if (!languages.containsKey(lc)) {
            plugin.getLogger().warning("Language '" + code + "' not found, using " + DEFAULT);
            lc = DEFAULT;
        }
        current = lc;
    }

    public Map<String, String> getAvailableLanguages() {
        return names;
    }

    public String getCurrentLanguageName() {
        return names.getOrDefault(current, current);
    }

    public String getMessage(String key) {
        return getMessage(key, Collections.emptyMap());
    }

    public String getMessage(String key, Map<String, String> placeholders) {
        String text = lookup(current, key);
        if (text == null)
            text = lookup(DEFAULT, key);
        if (text == null)
            return key;
        // Colours first, so placeholder values (names, worlds) stay literal.
        text = ChatColor.translateAlternateColorCodes('&', text);
        for (Map.Entry<String, String> e : placeholders.entrySet())
            text = text.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
        return text;
    }

    private String lookup(String code, String key) {
        YamlConfiguration yml = languages.get(code);
        return yml == null ? null : yml.getString(key);
    }
}
