// Stand-in for the Bukkit API (Spigot 1.20.4): the contents of a plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name, main, version;
    private final List<String> depend, softDepend;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Map<String, Object> map;
        try {
            map = new Yaml().load(reader);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        if (map == null || map.get("name") == null || map.get("main") == null || map.get("version") == null) {
            throw new InvalidDescriptionException("name, main and version are required");
        }
        name = map.get("name").toString().replace(' ', '_');
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        main = map.get("main").toString();
        version = map.get("version").toString();
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        // A commands value that is not a map becomes empty here, where Bukkit rejects it.
        commands = map.get("commands") instanceof Map ? (Map<String, Map<String, Object>>) map.get("commands") : Map.of();
    }

    /**
     * Unlike Bukkit, a depend or softdepend value that is not a list gives an empty list rather
     * than an error, and spaces in the names are kept.
     */
    private static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) l.forEach(e -> out.add(e.toString()));
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public String getFullName() { return name + " v" + version; }
}
