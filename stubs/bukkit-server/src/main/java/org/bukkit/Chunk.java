// Stand-in for the Bukkit API (Spigot 1.20.4): a chunk of a world.
package org.bukkit;

import java.util.Collection;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    ChunkSnapshot getChunkSnapshot();
    ChunkSnapshot getChunkSnapshot(boolean includeMaxblocky, boolean includeBiome, boolean includeBiomeTempRain);
    Entity[] getEntities();
    BlockState[] getTileEntities();
    boolean isLoaded();
    boolean load();
    boolean unload(boolean save);
    boolean unload();
    boolean isForceLoaded();
    void setForceLoaded(boolean forced);
    boolean addPluginChunkTicket(Plugin plugin);
    boolean removePluginChunkTicket(Plugin plugin);
    Collection<Plugin> getPluginChunkTickets();
}
