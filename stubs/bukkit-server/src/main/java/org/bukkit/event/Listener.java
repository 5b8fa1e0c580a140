// Stand-in for the Bukkit API (Spigot 1.20.4): marker of event listeners.
package org.bukkit.event;

public interface Listener {
}
