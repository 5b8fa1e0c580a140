// Stand-in for the Bukkit API (Spigot 1.20.4): builds a plug-in's commands from its plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        Map<String, Map<String, Object>> map = plugin.getDescription().getCommands();
        if (map == null) return commands;
        for (Map.Entry<String, Map<String, Object>> e : map.entrySet()) {
            PluginCommand cmd = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> v = e.getValue() == null ? Map.of() : e.getValue();
            // The description and permission-message keys are ignored here, though Bukkit's parser
            // applies them.
            if (v.get("usage") != null) cmd.setUsage(v.get("usage").toString());
            if (v.get("permission") != null) cmd.setPermission(v.get("permission").toString());
            Object aliases = v.get("aliases");
            if (aliases instanceof List<?> l) cmd.setAliases(l.stream().map(Object::toString).toList());
            else if (aliases != null) cmd.setAliases(List.of(aliases.toString()));
            commands.add(cmd);
        }
        return commands;
    }
}
