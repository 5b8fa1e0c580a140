/*
 * Scores loaded chunks by how costly they look to run, using their entities, tile entities and a
 * random sample of surface blocks, and caches each result by world name and chunk coordinates for
 * five minutes. Synchronous analysis runs inline on the non-Folia main thread; any other caller
 * hands the work to the global scheduler and waits up to two seconds. Asynchronous analysis
 * captures the chunk's data on the global scheduler, then scores that capture on an async task.
 * Both paths end in analyzeSnapshot, which writes the shared cache, and world statistics sum one
 * synchronous analysis per loaded chunk.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkAnalyzer {
    
    private final JavaPlugin plugin;
    /**
     * Shared by the sync and async paths, so it is a concurrent map. Async scoring tasks write to
     * it while other threads read it. An expired entry stays until it is overwritten, or removed
     * by cleanExpiredCache or clearCache.
     */
    private final Map<ChunkIdentifier, ChunkAnalysisData> analysisCache;
    /**
     * Picks the sample columns in analyzeSnapshot, and concurrent async analyses all draw from
     * this one generator.
     */
    private final Random random = new Random();

    public ChunkAnalyzer(JavaPlugin plugin) {
        this.plugin = plugin;
        this.analysisCache = new ConcurrentHashMap<>();
    }

    /**
     * Returns a cached result while it is fresh. Otherwise it analyses the chunk inline or through
     * the global scheduler, and returns an all-zero analysis if the wait fails or times out.
     */
    public ChunkAnalysisData analyzeChunkSync(Chunk chunk) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkAnalysisData cached = analysisCache.get(id);
        if (cached != null && !cached.isExpired()) {
            return cached;
        }
        
        // Only the non-Folia main thread analyses inline. Every other caller, including any Folia
        // thread, goes through the global scheduler below.
        if (!Scheduler.isFolia() && Bukkit.isPrimaryThread()) {
            return performSmartAnalysis(chunk);
        }
        
        CompletableFuture<ChunkAnalysisData> future = new CompletableFuture<>();
        Scheduler.runGlobal(plugin, () -> {
            try {
                future.complete(performSmartAnalysis(chunk));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        
        try {
            // The timeout only bounds how long the caller blocks. The scheduled task may still
            // finish later and put its result in the cache.
            return future.get(2, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            plugin.getLogger().warning("Chunk analysis timed out after 2 seconds");
            // Fallback results are never cached, so the next call for this chunk tries again.
            return createEmptyAnalysis();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to analyze chunk: " + e.getMessage());
            return createEmptyAnalysis();
        }
    }

    /**
     * Runs in two stages: capture on the global scheduler, then score the plain capture on an
     * async task. The future completes exceptionally if either stage throws, and it has no
     * timeout.
     */
    public CompletableFuture<ChunkAnalysisData> analyzeChunkAsync(Chunk chunk) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        
        ChunkAnalysisData cached = analysisCache.get(id);
        if (cached != null && !cached.isExpired()) {
            return CompletableFuture.completedFuture(cached);
        }

        CompletableFuture<ChunkAnalysisData> future = new CompletableFuture<>();
        
        Scheduler.runGlobal(plugin, () -> {
            try {
                ChunkDataSnapshot dataSnapshot = captureChunkData(chunk);
                Scheduler.runAsync(plugin, () -> {
                    try {
                        // analyzeSnapshot also stores the result in the cache under this
                        // identifier.
                        future.complete(analyzeSnapshot(dataSnapshot, new ChunkIdentifier(chunk)));
                    } catch (Exception e) {
                        future.completeExceptionally(e);
                    }
                });
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }

    /**
     * Collects everything analyzeSnapshot needs, so scoring never touches the live chunk. An
     * unloaded chunk still gets a block snapshot but no entities or tile entities. On Folia,
     * entities and tile entities are always left empty, so Folia analyses score only sampled
     * blocks.
     */
    private ChunkDataSnapshot captureChunkData(Chunk chunk) {
        if (!chunk.isLoaded()) {
            return new ChunkDataSnapshot(new Entity[0], 0, new ArrayList<>(), 
                chunk.getChunkSnapshot(true, false, false));
        }

        Entity[] entities = Scheduler.isFolia() ? new Entity[0] : chunk.getEntities();
        ChunkSnapshot snapshot = chunk.getChunkSnapshot(true, false, false);
        
        List<Material> tileEntityTypes = new ArrayList<>();
        int tileEntityCount = 0;
        
        if (!Scheduler.isFolia()) {
            // If reading tile entities throws, the capture goes on with the count and type list as
            // far as they got.
            try {
                BlockState[] tiles = chunk.getTileEntities();
                tileEntityCount = tiles.length;
                for (BlockState tile : tiles) {
                    tileEntityTypes.add(tile.getType());
                }
            } catch (Exception ignored) {
            }
        }
        
        return new ChunkDataSnapshot(entities, tileEntityCount, tileEntityTypes, snapshot);
    }

    /**
     * Main-thread variant that captures and scores in one go. For an unloaded chunk it returns the
     * empty analysis, which is not cached.
     */
    private ChunkAnalysisData performSmartAnalysis(Chunk chunk) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        
        if (!chunk.isLoaded()) {
            return createEmptyAnalysis();
        }

        ChunkDataSnapshot dataSnapshot = captureChunkData(chunk);
        return analyzeSnapshot(dataSnapshot, id);
    }

    private ChunkAnalysisData analyzeSnapshot(ChunkDataSnapshot dataSnapshot, ChunkIdentifier id) {
        Map<EntityType, Integer> entityCounts = new HashMap<>();
        Map<String, Integer> blockCategories = new HashMap<>();
        int mobCount = 0;
        int passiveEntityCount = 0;
        int itemCount = 0;
        
        for (Entity entity : dataSnapshot.entities) {
            EntityType type = entity.getType();
            entityCounts.merge(type, 1, Integer::sum);
            
            // Monsters count only as mobs. Every other living entity, players included, counts as
            // passive. Items are counted separately by entity type.
            if (entity instanceof Monster) {
                mobCount++;
            } else if (entity instanceof LivingEntity) {
                passiveEntityCount++;
            }
            
            if (type == EntityType.ITEM) {
                itemCount++;
            }
        }

        boolean hasPlayerStructures = false;
        boolean hasRedstone = false;
        boolean hasFarmland = false;
        Set<Material> redstoneTypes = new HashSet<>();

        // Categories and the structure flag come only from tile entity types. Plain blocks such as
        // levers or rails reach the redstone flag only through the surface sample below.
        for (Material blockType : dataSnapshot.tileEntityTypes) {
            String category = categorizeBlock(blockType);
            blockCategories.merge(category, 1, Integer::sum);
            
            if (isPlayerStructureBlock(blockType)) {
                hasPlayerStructures = true;
            }
            if (isRedstoneComponent(blockType)) {
                hasRedstone = true;
                redstoneTypes.add(blockType);
            }
        }

        ChunkSnapshot snapshot = dataSnapshot.snapshot;
        // Reads 128 random columns, and columns may repeat. Each column gives up to three depths
        // 10 blocks apart, starting at its highest block, for at most 384 reads. Example: a
        // highest Y of 70 reads 70, 60 and 50, and stops early once a depth falls below the
        // world's minimum height.
        int sampleSize = 128;
        int sampledBlocks = 0;
        // Looks up the world by name, so that world must still be loaded when scoring runs.
        int minY = Bukkit.getWorld(snapshot.getWorldName()).getMinHeight();
    
        for (int i = 0; i < sampleSize; i++) {
            int x = random.nextInt(16);
            int z = random.nextInt(16);
            int y = snapshot.getHighestBlockYAt(x, z);

            if (y > minY) {
                for (int j = 0; j < 3; j++) {
                    int sampleY = y - (j * 10);
                    if (sampleY < minY) break;

                    Material mat = snapshot.getBlockType(x, sampleY, z);
                    // Each non-air read counts toward sampledBlocks, which feeds both complexity
                    // and the memory estimate.
                    if (mat != Material.AIR) {
                        sampledBlocks++;
                        if (mat == Material.FARMLAND) hasFarmland = true;
                        if (isRedstoneComponent(mat)) {
                            hasRedstone = true;
                            redstoneTypes.add(mat);
                        }
                    }
                }
            }
        }

        // Entities per block column, since a 16 by 16 chunk has 256 columns. For example, 512
        // entities give 2.0.
        double entityDensity = dataSnapshot.entities.length / 256.0;
        int complexity = calculateSmartComplexity(entityCounts, dataSnapshot.tileEntityCount, 
            mobCount, itemCount, hasRedstone, redstoneTypes.size(), sampledBlocks);
        double performanceImpact = calculatePerformanceImpact(dataSnapshot.tileEntityCount, 
            mobCount, itemCount, entityDensity, hasRedstone);
        int estimatedMemoryUsage = estimateMemoryUsage(dataSnapshot.entities.length, 
            dataSnapshot.tileEntityCount, sampledBlocks);
        int priority = calculateSmartPriority(complexity, performanceImpact, 
            hasPlayerStructures, entityDensity);

        ChunkAnalysisData data = new ChunkAnalysisData(
            entityCounts, blockCategories, complexity, priority, hasPlayerStructures,
            hasRedstone, hasFarmland, dataSnapshot.tileEntityCount, entityDensity, mobCount,
            passiveEntityCount, itemCount, performanceImpact, estimatedMemoryUsage
        );
        
        analysisCache.put(id, data);
        return data;
    }

    /**
     * Checks run from top to bottom and the first match wins. For example, BLAST_FURNACE stops at
     * PROCESSING through FURNACE, and a hopper falls through to AUTOMATION.
     */
    private String categorizeBlock(Material material) {
        String name = material.name();
        if (name.contains("CHEST") || name.contains("BARREL") || name.contains("SHULKER")) 
            return "STORAGE";
        if (name.contains("FURNACE") || name.contains("SMOKER") || name.contains("BLAST")) 
            return "PROCESSING";
        if (name.contains("REDSTONE") || name.contains("PISTON") || name.contains("OBSERVER")) 
            return "REDSTONE";
        if (name.contains("SPAWNER")) 
            return "SPAWNER";
        if (name.contains("COMMAND") || name.contains("STRUCTURE")) 
            return "TECHNICAL";
        if (name.contains("SIGN") || name.contains("BANNER") || name.contains("FRAME")) 
            return "DECORATIVE";
        if (name.contains("HOPPER") || name.contains("DROPPER") || name.contains("DISPENSER")) 
            return "AUTOMATION";
        return "OTHER";
    }

    /**
     * A weighted sum with extra penalties above 50 tile entities, 30 mobs and 100 items, capped at
     * 1000. Example: 5 tile entities, 3 mobs, 10 items, 4 entity types, no redstone and 120
     * sampled blocks give 75 + 24 + 20 + 20 + 12 = 151, which is HIGH.
     */
    private int calculateSmartComplexity(Map<EntityType, Integer> entityCounts, int tileEntities, 
                                       int mobs, int items, boolean hasRedstone, 
                                       int redstoneTypes, int sampledBlocks) {
        int complexity = 0;
        
        complexity += tileEntities * 15;
        complexity += mobs * 8;
        complexity += items * 2;
        complexity += entityCounts.size() * 5;
    
        if (hasRedstone) complexity += 50 + (redstoneTypes * 10);

        if (tileEntities > 50) complexity += (tileEntities - 50) * 5;
        if (mobs > 30) complexity += (mobs - 30) * 10;
        if (items > 100) complexity += (items - 100) * 1;
    
        // Sampled blocks could add up to 50, but at most 384 reads caps their share at 38.
        complexity += Math.min(sampledBlocks / 10, 50);
        return Math.min(complexity, 1000);
    }

    /**
     * A linear score that is multiplied by 1.5 with redstone and doubled above 100 tile entities,
     * then capped at 100. Example: 10 tile entities, 4 mobs, 20 items, density 0.5 and redstone
     * give (5 + 1.2 + 1 + 5) × 1.5 = 18.3.
     */
    private double calculatePerformanceImpact(int tileEntities, int mobs, int items, 
                                            double entityDensity, boolean hasRedstone) {
        double impact = 0.0;
        impact += tileEntities * 0.5;
        impact += mobs * 0.3;
        impact += items * 0.05;
        impact += entityDensity * 10.0;
        
        if (hasRedstone) impact *= 1.5;
        if (tileEntities > 100) impact *= 2.0;
        return Math.min(impact, 100.0);
    }

    /**
     * A rough byte estimate: 8192 as a base, plus a fixed amount per entity, per tile entity and
     * per sampled block. getWorldStatistics sums these estimates and reports megabytes.
     */
    private int estimateMemoryUsage(int entities, int tileEntities, int blocks) {
        int baseUsage = 8192;
        baseUsage += entities * 512;
        baseUsage += tileEntities * 1024;
        baseUsage += blocks * 4;
        return baseUsage;
    }

    /**
     * Blends complexity and impact 40/60 and truncates the result. It adds 20 for player
     * structures and ten times the density when density exceeds 1, then caps at 100. Example:
     * complexity 151 and impact 18.3 give (int)(60.4 + 10.98) = 71, which counts as high priority
     * in the world statistics.
     */
    private int calculateSmartPriority(int complexity, double performanceImpact, 
                                     boolean hasStructures, double entityDensity) {
        int priority = 0;
        priority += (int)(complexity * 0.4 + performanceImpact * 0.6);
        if (hasStructures) priority += 20;
        if (entityDensity > 1.0) priority += (int)(entityDensity * 10);
        return Math.min(priority, 100);
    }

    /**
     * Matches substrings of the enum name, so any material whose name contains one of these words
     * counts, such as TRAPPED_CHEST through CHEST.
     */
    private boolean isPlayerStructureBlock(Material material) {
        String name = material.name();
        return name.contains("CHEST") || name.contains("FURNACE") || name.contains("CRAFTING")
                || name.contains("ANVIL") || name.contains("ENCHANTING")
                || name.contains("BREWING") || name.contains("BED")
                || name.contains("BEACON") || name.contains("ENDER_CHEST")
                || name.contains("SHULKER");
    }

    /**
     * Applied to both tile entity types and sampled blocks. Each distinct matching material joins
     * redstoneTypes and adds 10 complexity.
     */
    private boolean isRedstoneComponent(Material material) {
        String name = material.name();
        return name.contains("REDSTONE") || name.contains("PISTON") || name.contains("OBSERVER")
                || name.contains("HOPPER") || name.contains("COMPARATOR") || name.contains("REPEATER")
                || name.contains("DROPPER") || name.contains("DISPENSER") || name.contains("RAIL")
                || name.contains("LEVER") || name.contains("BUTTON") || name.contains("PRESSURE");
    }

    /**
     * All-zero result used for unloaded chunks, timeouts and failures. It is never put in the
     * cache.
     */
    private ChunkAnalysisData createEmptyAnalysis() {
        return new ChunkAnalysisData(
            new HashMap<>(), new HashMap<>(), 0, 0, false, 
            false, false, 0, 0.0, 0, 0, 0, 0.0, 0
        );
    }

    /**
     * Analyses every loaded chunk in turn on the synchronous path. Away from the non-Folia main
     * thread, each uncached chunk can block for up to two seconds.
     */
    public List<ChunkAnalysisData> analyzeWorld(World world) {
        List<ChunkAnalysisData> results = new ArrayList<>();
        Chunk[] loadedChunks = world.getLoadedChunks();
        for (Chunk chunk : loadedChunks) {
            results.add(analyzeChunkSync(chunk));
        }
        return results;
    }

    /**
     * Returns a map with only a status entry for a null world or a world with no loaded chunks.
     * Otherwise it sums every analysis and adds counts and averages.
     */
    public Map<String, Object> getWorldStatistics(World world) {
        if (world == null) {
            Map<String, Object> emptyStats = new HashMap<>();
            emptyStats.put("status", "World is null");
            return emptyStats;
        }
        List<ChunkAnalysisData> analyses = analyzeWorld(world);
        Map<String, Object> stats = new HashMap<>();
        if (analyses.isEmpty()) {
            stats.put("status", "No chunks loaded");
            return stats;
        }

        int totalComplexity = 0, highPriorityChunks = 0, extremeComplexityChunks = 0;
        int structureChunks = 0, redstoneChunks = 0, farmChunks = 0;
        double totalPerformanceImpact = 0;
        long totalMemoryUsage = 0;
        int totalMobs = 0, totalItems = 0, totalTileEntities = 0;

        for (ChunkAnalysisData data : analyses) {
            totalComplexity += data.complexity;
            totalPerformanceImpact += data.performanceImpact;
            totalMemoryUsage += data.estimatedMemoryUsage;
            totalMobs += data.mobCount;
            totalItems += data.itemCount;
            totalTileEntities += data.tileEntityCount;
            
            // A priority above 70 counts as high, and a complexity above 300 counts as extreme.
            if (data.priority > 70) highPriorityChunks++;
            if (data.complexity > 300) extremeComplexityChunks++;
            if (data.hasPlayerStructures) structureChunks++;
            if (data.hasRedstone) redstoneChunks++;
            if (data.hasFarmland) farmChunks++;
        }

        int chunkCount = analyses.size();
        stats.put("totalChunks", chunkCount);
        // Integer division truncates, so a total complexity of 250 over 3 chunks reports 83. Only
        // the performance-impact average keeps its fraction.
        stats.put("averageComplexity", chunkCount > 0 ? totalComplexity / chunkCount : 0);
        stats.put("averagePerformanceImpact", chunkCount > 0 ? totalPerformanceImpact / chunkCount : 0.0);
        // Converts bytes to whole megabytes, truncated. The total is a long, so summing many
        // chunks stays clear of int overflow.
        stats.put("totalMemoryUsageMB", totalMemoryUsage / (1024 * 1024));
        stats.put("highPriorityChunks", highPriorityChunks);
        stats.put("extremeComplexityChunks", extremeComplexityChunks);
        stats.put("structureChunks", structureChunks);
        stats.put("redstoneChunks", redstoneChunks);
        stats.put("farmChunks", farmChunks);
        stats.put("totalMobs", totalMobs);
        stats.put("totalItems", totalItems);
        stats.put("totalTileEntities", totalTileEntities);
        stats.put("averageMobsPerChunk", chunkCount > 0 ? totalMobs / chunkCount : 0);
        stats.put("averageTileEntitiesPerChunk", chunkCount > 0 ? totalTileEntities / chunkCount : 0);
        
        return stats;
    }

    public void clearCache() {
        analysisCache.clear();
    }

    public void cleanExpiredCache() {
        analysisCache.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }

    /**
     * Result of one analysis with final fields. The maps are stored as passed, and the timestamp
     * is taken at construction for expiry.
     */
    public static class ChunkAnalysisData {
        public final Map<EntityType, Integer> entityCounts;
        public final Map<String, Integer> blockCategories;
        public final int complexity;
        public final int priority;
        public final long timestamp;

        public final boolean hasPlayerStructures;
        public final boolean hasRedstone;
        public final boolean hasFarmland;
        public final int tileEntityCount;
        public final double entityDensity;
        
        public final int mobCount;
        public final int passiveEntityCount;
        public final int itemCount;
        public final double performanceImpact;
        public final int estimatedMemoryUsage;

        public ChunkAnalysisData(Map<EntityType, Integer> entityCounts, Map<String, Integer> blockCategories,
                int complexity, int priority, boolean hasPlayerStructures, boolean hasRedstone,
                boolean hasFarmland, int tileEntityCount, double entityDensity,
                int mobCount, int passiveEntityCount, int itemCount, 
                double performanceImpact, int estimatedMemoryUsage) {
            this.entityCounts = entityCounts;
            this.blockCategories = blockCategories;
            this.complexity = complexity;
            this.priority = priority;
            this.hasPlayerStructures = hasPlayerStructures;
            this.hasRedstone = hasRedstone;
            this.hasFarmland = hasFarmland;
            this.tileEntityCount = tileEntityCount;
            this.entityDensity = entityDensity;
            this.mobCount = mobCount;
            this.passiveEntityCount = passiveEntityCount;
            this.itemCount = itemCount;
            this.performanceImpact = performanceImpact;
            this.estimatedMemoryUsage = estimatedMemoryUsage;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * An entry becomes stale 300000 ms (five minutes) after construction, and both analyse
         * methods then recompute it.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() - timestamp > 300000;
        }

        /**
         * Below 50 is LOW, below 150 is MEDIUM, below 300 is HIGH, and anything higher is EXTREME.
         */
        public String getComplexityLevel() {
            if (complexity < 50) return "LOW";
            if (complexity < 150) return "MEDIUM";
            if (complexity < 300) return "HIGH";
            return "EXTREME";
        }
    }

    /**
     * Plain capture handed from the scheduling thread to the scoring thread, so scoring needs no
     * live chunk access.
     */
    private static class ChunkDataSnapshot {
        public final Entity[] entities;
        public final int tileEntityCount;
        public final List<Material> tileEntityTypes;
        public final ChunkSnapshot snapshot;

        public ChunkDataSnapshot(Entity[] entities, int tileEntityCount, List<Material> tileEntityTypes, ChunkSnapshot snapshot) {
            this.entities = entities;
            this.tileEntityCount = tileEntityCount;
            this.tileEntityTypes = tileEntityTypes;
            this.snapshot = snapshot;
        }
    }

    /**
     * Cache key of world name plus chunk coordinates. The same position in two worlds gets
     * separate entries, and a new Chunk object for the same position finds the existing entry.
     */
    public static class ChunkIdentifier {
        public final String worldName;
        public final int x;
        public final int z;

        public ChunkIdentifier(Chunk chunk) {
            this.worldName = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkIdentifier)) return false;
            ChunkIdentifier that = (ChunkIdentifier) o;
            return x == that.x && z == that.z && worldName.equals(that.worldName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(worldName, x, z);
        }
    }
}
