// Stand-in for the Bukkit API (Spigot 1.20.4): something that can be a server operator.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
    void setOp(boolean value);
}
