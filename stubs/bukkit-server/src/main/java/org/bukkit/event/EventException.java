// Stand-in for the Bukkit API (Spigot 1.20.4): a handler failed.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
