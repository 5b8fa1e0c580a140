// Stand-in for the Bukkit API (Spigot 1.20.4): a world.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface World {
    String getName();
    UUID getUID();
    Environment getEnvironment();
    Chunk getChunkAt(int x, int z);
    Chunk getChunkAt(Location location);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z); // Paper API
    boolean isChunkLoaded(int x, int z);
    boolean isChunkGenerated(int x, int z);
    boolean loadChunk(int x, int z, boolean generate);
    boolean unloadChunk(int x, int z, boolean save);
    Chunk[] getLoadedChunks();
    Collection<Chunk> getForceLoadedChunks();
    Map<Plugin, Collection<Chunk>> getPluginChunkTickets();
    List<Entity> getEntities();
    List<Player> getPlayers();
    int getMinHeight();
    int getMaxHeight();
    Location getSpawnLocation();
    int getViewDistance();

    enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }
}
