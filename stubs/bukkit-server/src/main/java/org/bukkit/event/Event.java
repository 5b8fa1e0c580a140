// Stand-in for the Bukkit API (Spigot 1.20.4): base of all events.
package org.bukkit.event;

public abstract class Event {
    private String name;
    private final boolean async;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() { return async; }
}
