// Stand-in for the Bukkit API (Spigot 1.20.4): something that holds permissions.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
