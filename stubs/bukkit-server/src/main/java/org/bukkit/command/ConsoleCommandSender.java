// Stand-in for the Bukkit API (Spigot 1.20.4): the server console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
