// Stand-in for the Bukkit API (Spigot 1.20.4): executor and completer in one.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
