/*
 * Declares the operations callers use to read and change the chunk radius, maintenance mode and
 * per-player radius, and to read performance, memory and chunk-queue figures.
 */
package cm.chunkManager.api;

import cm.chunkManager.components.PerformanceMonitor;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.bukkit.entity.Player;

public interface ChunkManagerAPI {
    
    int getCurrentRadius();
    
    boolean isMaintenanceMode();
    
    void setMaintenanceMode(boolean enabled);
    
    void setPlayerRadius(Player player, int radius);
    
    int getPlayerRadius(Player player);
    
    /**
     * Statistics come back through a future, so a caller reads them in a callback or by waiting on
     * the future.
     */
    CompletableFuture<PerformanceMonitor.WorldStatistics> getWorldStatistics(World world);
    
    Map<String, String> getPerformanceInfo();
    
    void forceChunkOptimization();
    
    void forceGarbageCollection();
    
    boolean isWorldBlacklisted(World world);
    
    void reloadConfiguration();
    
    int getLoadedChunksCount();
    
    int getQueuedChunksCount();
    
    double getAverageTickTime();
    
    double getMemoryUsagePercentage();
    
    boolean isBedrockPlayer(Player player);
    
    double getCurrentTps();
}
