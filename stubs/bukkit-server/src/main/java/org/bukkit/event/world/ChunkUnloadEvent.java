// Stand-in for the Bukkit API (Spigot 1.20.4): a chunk is being unloaded.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkUnloadEvent extends ChunkEvent {
    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
    public ChunkUnloadEvent(Chunk chunk, boolean save) {
        super(chunk);
    }
}
