package cm.chunkManager.components;

import cm.chunkManager.hooks.SparkBridge;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Component responsible for monitoring server performance metrics.
 * This component tracks various performance indicators like tick time, memory
 * usage,
 * chunk counts, and entity/tile entity statistics.
 */
public class PerformanceMonitor {

    // Core components
    private final JavaPlugin plugin;
    private final Logger logger;
    private final DecimalFormat df = new DecimalFormat("#.##");

    // Performance tracking fields
    private volatile long lastTickTime = System.nanoTime();
    /**
     * Starting at the 50 ms target keeps early readings from reporting a near-zero average.
     */
    private volatile double averageTickTime = 50.0; // 50ms is the target tick time

    // Performance thresholds (volatile for thread-safe reads)
    private volatile double critTick = 70.0;
    private volatile double critMemory = 85.0;
    private volatile double poorTick = 55.0;
    private volatile double poorMemory = 75.0;
    private volatile double goodTick = 45.0;
    private volatile double goodMemory = 65.0;
    private volatile double excellentTick = 35.0;
    private volatile double excellentMemory = 50.0;

    // Callback for performance changes
    private Consumer<PerformanceStatus> performanceHandler;

    // Chunk count cache
    private volatile int cachedChunkCount;
    private volatile long chunkCountStamp;

    /**
     * Performance data snapshot
     */
    public static class PerformanceData {
        public final double tickTime;
        public final double memoryUsage;
        public final double memoryPercentage;
        public final int totalLoadedChunks;
        public final PerformanceStatus status;

        public PerformanceData(double tickTime, double memoryUsage, double memoryPercentage,
                int totalLoadedChunks, PerformanceStatus status) {
            this.tickTime = tickTime;
            this.memoryUsage = memoryUsage;
            this.memoryPercentage = memoryPercentage;
            this.totalLoadedChunks = totalLoadedChunks;
            this.status = status;
        }
    }

    /**
     * Performance status enum
     */
    public enum PerformanceStatus {
        EXCELLENT, GOOD, MODERATE, POOR, CRITICAL
    }

    public PerformanceMonitor(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    /**
     * Set the performance handler callback
     */
    public void setPerformanceHandler(Consumer<PerformanceStatus> handler) {
        this.performanceHandler = handler;
    }

    /**
     * Update tick time tracking
     * This should be called from a scheduled task that runs every tick
     */
    public void updateTickTime() {
        // Each sample has a weight of 1/20. At an average of 50 ms, one 70 ms tick moves it to (50
        // * 19 + 70) / 20 = 51 ms.
        long currentTime = System.nanoTime();
        double timeSpent = (currentTime - lastTickTime) / 1_000_000.0; // Convert to milliseconds
        lastTickTime = currentTime;

        // Ignore invalid timings
        if (timeSpent <= 0 || timeSpent > 10000) {
            // A non-positive gap, or one over 10 s, leaves the average unchanged. This includes a
            // first call made long after construction.
            return;
        }

        // Exponential moving average
        averageTickTime = (averageTickTime * 19 + timeSpent) / 20;
    }

    /**
     * Apply default performance thresholds from configuration
     * 
     * @param highTickThreshold High tick time threshold (ms)
     * @param highMemThreshold  High memory usage threshold (%)
     * @param lowTickThreshold  Low tick time threshold (ms)
     * @param lowMemThreshold   Low memory usage threshold (%)
     */
    public void applyThresholds(double highTickThreshold, double highMemThreshold,
            double lowTickThreshold, double lowMemThreshold) {
        // determinePerformanceStatus tests from critical downward. The five levels only separate
        // as intended when each low threshold is below the matching high one.
        this.poorTick = highTickThreshold;
        this.poorMemory = highMemThreshold;
        this.excellentTick = lowTickThreshold;
        this.excellentMemory = lowMemThreshold;

        // derive additional thresholds relative to base values
        this.critTick = highTickThreshold + 15;
        // The cap keeps the critical memory threshold reachable as a percentage. A high threshold
        // of 95 yields 99, not 105.
        this.critMemory = Math.min(99, highMemThreshold + 10);
        this.goodTick = (highTickThreshold + lowTickThreshold) / 2;
        this.goodMemory = (highMemThreshold + lowMemThreshold) / 2;
    }

    /**
     * Get current performance data
     * 
     * @return Current performance snapshot
     */
    public PerformanceData getCurrentPerformance() {
        double tickTime = getAverageTickTime();
        MemoryUsage heapUsage = getHeapMemoryUsage();
        // 1_048_576 is 1024 * 1024, so this is the used heap in MiB.
        double memoryUsageMB = heapUsage.getUsed() / 1_048_576.0;
        double memoryPercentage = (double) heapUsage.getUsed() / heapUsage.getMax() * 100.0;
        int totalChunks = getTotalLoadedChunks();

        PerformanceStatus status = determinePerformanceStatus(tickTime, memoryPercentage);

        return new PerformanceData(tickTime, memoryUsageMB, memoryPercentage, totalChunks, status);
    }

    /**
     * Determine performance status based on metrics
     */
    private PerformanceStatus determinePerformanceStatus(double tickTime, double memoryPercentage) {
        // The first matching rule wins, and either metric alone can raise the status. Tick 40 ms
        // with memory at 90% is CRITICAL.
        if (tickTime > critTick || memoryPercentage > critMemory) {
            return PerformanceStatus.CRITICAL;
        } else if (tickTime > poorTick || memoryPercentage > poorMemory) {
            return PerformanceStatus.POOR;
        } else if (tickTime > goodTick || memoryPercentage > goodMemory) {
            return PerformanceStatus.MODERATE;
        } else if (tickTime > excellentTick || memoryPercentage > excellentMemory) {
            return PerformanceStatus.GOOD;
        } else {
            return PerformanceStatus.EXCELLENT;
        }
    }

    /**
     * Analyze current performance and take action if needed
     */
    public void analyzePerformance() {
        PerformanceData data = getCurrentPerformance();

        // The handler is called with the status on every analysis, not only when the status
        // changes.
        if (performanceHandler != null) {
            performanceHandler.accept(data.status);
        }

        if (data.status == PerformanceStatus.CRITICAL) {
            logger.warning("Critical performance detected! Tick time: " +
                    df.format(data.tickTime) + "ms, Memory: " + df.format(data.memoryPercentage) + "%");
        }
    }

    /**
     * Gather comprehensive statistics for a world
     * 
     * @param world The world to analyse
     * @return Statistics container with performance metrics
     */
    public WorldStatistics gatherWorldStatistics(World world) {
        WorldStatistics stats = new WorldStatistics();

        if (world == null) {
            return stats;
        }

        // Count total players
        stats.totalPlayers = world.getPlayers().size();

        // Entity counting is skipped on Folia
        if (Scheduler.isFolia()) {
            return stats;
        }

        // Count entities and tile entities with error handling
        try {
            // This world-wide figure and the per-chunk sum in totalEntities are counted separately
            // and can differ when a chunk fails.
            stats.totalLoadedEntities = world.getEntities().size();
            for (Chunk chunk : world.getLoadedChunks()) {
                // A failing chunk is skipped and counts from the other chunks are kept. If
                // getEntities or getLoadedChunks throws, the outer catch leaves the remaining
                // counts as they stood.
                try {
                    int entitiesInChunk = chunk.getEntities().length;
                    int tileEntitiesInChunk = ChunkUtils.countTileEntities(chunk);
                    stats.totalEntities += entitiesInChunk;
                    stats.totalTileEntities += tileEntitiesInChunk;
                    // A chunk counts as active when it holds at least one entity or tile entity.
                    if (entitiesInChunk > 0 || tileEntitiesInChunk > 0) {
                        stats.activeChunks++;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }

        // Here this always equals totalTileEntities.
        stats.totalTileEntitiesWorld = stats.totalTileEntities;
        return stats;
    }

    /**
     * Get performance information as a map for display
     * 
     * @return Map of performance metrics
     */
    public Map<String, String> getPerformanceInfo() {
        PerformanceData data = getCurrentPerformance();
        Map<String, String> info = new HashMap<>();

        info.put("tick_time", df.format(data.tickTime));
        info.put("memory_mb", df.format(data.memoryUsage));
        info.put("memory_percent", df.format(data.memoryPercentage));
        info.put("total_chunks", String.valueOf(data.totalLoadedChunks));
        info.put("status", data.status.name());
        info.put("online_players", String.valueOf(Bukkit.getOnlinePlayers().size()));

        return info;
    }

    // -----------------------------------------------------------------------
    // MXBean accessors and cached chunk count
    // -----------------------------------------------------------------------

    /**
     * Get the average tick time in milliseconds.
     * Tries Spark MSPT first, falls back to internal tick tracking.
     */
    public double getAverageTickTime() {
        // The Spark value is used whenever it is positive. Zero or a negative value falls back to
        // the internal moving average.
        double sparkMspt = SparkBridge.getMspt();
        if (sparkMspt > 0) {
            return sparkMspt;
        }
        return averageTickTime;
    }

    /**
     * Get the heap memory usage from the JVM MXBean.
     */
    public MemoryUsage getHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    /**
     * Get the non-heap memory usage from the JVM MXBean.
     */
    public MemoryUsage getNonHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    }

    /**
     * Get the total loaded chunks count from all worlds, cached for 1
     * second.
     */
    public int getTotalLoadedChunks() {
        long now = System.currentTimeMillis();
        // The stamp starts at 0, so the first call always counts. Later calls within 1000 ms
        // return the cached total.
        if (now - chunkCountStamp < 1000) {
            return cachedChunkCount;
        }

        int total = 0;
        for (World world : Bukkit.getWorlds()) {
            try {
                // A world that throws contributes 0 to the total.
                total += world.getLoadedChunks().length;
            } catch (Exception ignored) {
            }
        }

        cachedChunkCount = total;
        chunkCountStamp = now;
        return total;
    }

    /**
     * Run garbage collection and return memory stats.
     *
     * @param callback receives {before, after, freed} memory in MB
     */
    public void runGarbageCollection(Consumer<Map<String, Double>> callback) {
        // Measured on the calling thread, before the collection is requested.
        double beforeGC = getHeapMemoryUsage().getUsed() / 1_048_576.0;

        Scheduler.runAsync(plugin, () -> {
            // This only requests a collection, and the JVM may decline or defer it.
            System.gc();

            // About 20 ticks later the heap is measured again on the global thread, and the
            // callback runs there.
            Scheduler.runGlobalLater(plugin, () -> {
                double afterGC = getHeapMemoryUsage().getUsed() / 1_048_576.0;
                // Clamped at 0 so that allocation during the delay cannot report negative freed
                // memory.
                double freedMemory = Math.max(0, beforeGC - afterGC);

                Map<String, Double> results = new HashMap<>();
                results.put("before", beforeGC);
                results.put("after", afterGC);
                results.put("freed", freedMemory);

                callback.accept(results);
            }, 20L);
        });
    }

    /**
     * Statistics container for world metrics
     */
    public static class WorldStatistics {
        public int activeChunks;
        public int totalEntities;
        public int totalTileEntities;
        public int totalPlayers;
        public int totalLoadedEntities;
        public int totalTileEntitiesWorld;

        /**
         * Convert statistics to placeholder map
         * 
         * @return Map of statistic names to values
         */
        public Map<String, String> toPlaceholderMap() {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("active_chunks", String.valueOf(activeChunks));
            placeholders.put("total_entities", String.valueOf(totalEntities));
            placeholders.put("total_tile_entities", String.valueOf(totalTileEntities));
            placeholders.put("total_players", String.valueOf(totalPlayers));
            placeholders.put("total_loaded_entities", String.valueOf(totalLoadedEntities));
            placeholders.put("total_tile_entities_world", String.valueOf(totalTileEntitiesWorld));
            return placeholders;
        }
    }
}
