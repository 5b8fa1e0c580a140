// Stand-in for the Bukkit API (Spigot 1.20.4): a command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String usageMessage, permission;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Unlike Bukkit, offers every online player, without its canSee filter or case-insensitive
     * sort.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        for (Player p : sender.getServer().getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(last)) names.add(p.getName());
        }
        return names;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public String getUsage() { return usageMessage; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public Command setUsage(String usage) { this.usageMessage = usage; return this; }
    public void setPermission(String permission) { this.permission = permission; }

    public boolean testPermission(CommandSender target) {
        // Tests the string as one node; Bukkit splits it on semicolons, passing if any is held.
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) return true;
        target.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }
}
