// Stand-in for the Bukkit API (Spigot 1.20.4): a broken plugin.yml.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(Throwable cause, String message) { super(message, cause); }
    public InvalidDescriptionException(String message) { super(message); }
}
