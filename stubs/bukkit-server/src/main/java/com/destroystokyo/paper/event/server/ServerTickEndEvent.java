// Stand-in for the Paper API (1.20.4): a server tick's work is done (the spark stand-in reads its duration, as spark does on Paper).
package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ServerTickEndEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final double tickDuration;

    public ServerTickEndEvent(int tickNumber, double tickDuration, long timeRemaining) {
        this.tickDuration = tickDuration;
    }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    /** Milliseconds the tick spent working. */
    public double getTickDuration() { return tickDuration; }
}
