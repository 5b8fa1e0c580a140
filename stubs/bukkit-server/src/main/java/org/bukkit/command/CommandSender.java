// Stand-in for the Bukkit API (Spigot 1.20.4): whoever runs a command.
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);
    void sendMessage(String... messages);
    Server getServer();
    String getName();
}
