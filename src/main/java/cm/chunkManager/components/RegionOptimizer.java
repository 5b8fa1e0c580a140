/*
 * Groups chunks into regions of 8 by 8 chunks per world, scores each region by how often players
 * cross chunk borders inside it, and requests the chunks of hot regions a player visits often.
 * onPlayerMove drives this: it creates the region on demand, moves the player's count from the old
 * region to the new one, adds 10 to the new region's score, records the visit in that player's
 * PlayerRegionData, then passes the player's three most-visited regions in the current world to
 * optimizeRegion. decayActivityScores shrinks the scores of regions idle for over a minute and
 * drops empty low-score ones; the statistics methods only read the region map.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Region-based chunk optimization for better performance
 */
public class RegionOptimizer {
    
    private final JavaPlugin plugin;
    /**
     * Keyed by world name, region x and region z joined by underscores; this format must match
     * RegionData.getRegionKey because onPlayerMove and onPlayerQuit look regions up by that key.
     */
    private final Map<String, RegionData> regions;
    private final Map<UUID, PlayerRegionData> playerRegions;
    private final int regionSize = 8; // 8x8 chunks per region
    
    public RegionOptimizer(JavaPlugin plugin) {
        this.plugin = plugin;
        this.regions = new ConcurrentHashMap<>();
        this.playerRegions = new ConcurrentHashMap<>();
    }
    
    /**
     * Gets or creates a region for the given chunk
     */
    public RegionData getOrCreateRegion(World world, int chunkX, int chunkZ) {
        // floorDiv keeps negative chunks in the right region: chunk -1 gives region -1 (chunks -8
        // to -1), where plain division would give 0.
        int regionX = Math.floorDiv(chunkX, regionSize);
        int regionZ = Math.floorDiv(chunkZ, regionSize);
        String key = world.getName() + "_" + regionX + "_" + regionZ;
        
        // computeIfAbsent builds and fills a region at most once per key, even when several
        // threads ask at once, so its 64 coordinates are added once.
        return regions.computeIfAbsent(key, k -> {
            RegionData region = new RegionData(world.getName(), regionX, regionZ);
            
            // Add all chunks in region to tracking
            for (int x = 0; x < regionSize; x++) {
                for (int z = 0; z < regionSize; z++) {
                    // Coordinates start at the region's lowest corner, e.g. region 2 covers chunks
                    // 16 to 23.
                    region.addChunk(regionX * regionSize + x, regionZ * regionSize + z);
                }
            }
            
            return region;
        });
    }
    
    /**
     * Updates player region tracking
     */
    public void onPlayerMove(Player player, Location from, Location to) {
        if (to == null || to.getWorld() == null) return;
        
        // Shifting right by 4 floors block coordinates to chunk coordinates.
        int fromChunkX = from.getBlockX() >> 4;
        int fromChunkZ = from.getBlockZ() >> 4;
        int toChunkX = to.getBlockX() >> 4;
        int toChunkZ = to.getBlockZ() >> 4;
        
        // Only update if player moved to a new chunk
        if (fromChunkX == toChunkX && fromChunkZ == toChunkZ) return;
        
        // Crossing into another chunk of the same region also reaches this point, so the score
        // grows with each chunk border crossed, not only with region changes.
        RegionData newRegion = getOrCreateRegion(to.getWorld(), toChunkX, toChunkZ);
        PlayerRegionData playerData = playerRegions.computeIfAbsent(player.getUniqueId(),
            k -> new PlayerRegionData(player.getUniqueId()));
        
        String oldRegionKey = playerData.currentRegion;
        String newRegionKey = newRegion.getRegionKey();
        
        if (!newRegionKey.equals(oldRegionKey)) {
            // Player entered new region
            if (oldRegionKey != null) {
                RegionData oldRegion = regions.get(oldRegionKey);
                if (oldRegion != null) {
                    // Clamped so the count cannot go below zero; if decayActivityScores already
                    // removed the old region, the lookup is null and nothing is decremented.
                    oldRegion.playerCount.updateAndGet(v -> Math.max(0, v - 1));
                }
            }
            newRegion.playerCount.incrementAndGet();
        }
        
        // Each chunk crossing adds 10, so without decay the eleventh crossing brings a new region
        // to 110, past the 100 needed for high activity.
        newRegion.updateActivity(10);
        // Runs after the count change because the comparison above needs the previous
        // currentRegion, which enterRegion overwrites.
        playerData.enterRegion(newRegionKey);
        
        // Predict and preload nearby regions
        preloadPredictedRegions(player, to.getWorld());
    }
    
    /**
     * Handles player quit
     */
    public void onPlayerQuit(Player player) {
        PlayerRegionData data = playerRegions.remove(player.getUniqueId());
        if (data != null && data.currentRegion != null) {
            RegionData region = regions.get(data.currentRegion);
            if (region != null) {
                // The count is taken from the region the player was last recorded in.
                region.playerCount.decrementAndGet();
            }
        }
    }
    
    /**
     * Pre-loads the regions the player visits most often
     */
    private void preloadPredictedRegions(Player player, World world) {
        PlayerRegionData playerData = playerRegions.get(player.getUniqueId());
        if (playerData == null) return;
        
        // Get predicted regions based on visit counts
        List<String> predictedRegions = playerData.getPredictedRegions();
        
        // Visit counts span every world the player has been in, so regions from other worlds are
        // filtered out here; regions already removed by decay come back null and are skipped.
        for (String regionKey : predictedRegions) {
            RegionData region = regions.get(regionKey);
            if (region != null && !region.isOptimized && region.worldName.equals(world.getName())) {
                optimizeRegion(world, region);
            }
        }
    }
    
    /**
     * Marks a high-activity region optimized and pre-loads its chunks
     */
    public void optimizeRegion(World world, RegionData region) {
        if (region.isOptimized) return;
        
        // Only a high-activity region is marked optimized, so a region that is not hot yet stays
        // eligible and can be optimized on a later move once its score passes 100.
        region.isOptimized = region.isHighActivity;
        
        // Only high-activity regions get their chunks pre-loaded
        if (region.isHighActivity) {
            for (ChunkCoordinate coord : region.chunks) {
                // The loaded check runs inside the task scheduled at that chunk, so it sees the
                // chunk's state when the task runs rather than when it was queued.
                Scheduler.runAtChunk(plugin, world, coord.x, coord.z, () -> {
                    if (!world.isChunkLoaded(coord.x, coord.z)) {
                        ChunkUtils.getChunkAtAsync(world, coord.x, coord.z, plugin);
                    }
                });
            }
        }
    }
    
    /**
     * Decays activity of idle regions and drops inactive, empty ones
     */
    public void decayActivityScores() {
        long currentTime = System.currentTimeMillis();
        
        // removeIf on the values view removes entries straight from the region map.
        regions.values().removeIf(region -> {
            // Only decay regions not updated for over a minute
            if (currentTime - region.lastUpdate > 60000) {
                int currentScore = region.activityScore.get();
                // The cast truncates: 105 becomes 94, which drops the region out of high activity,
                // and 10 becomes 9. A region that stays idle is decayed again on each call.
                region.activityScore.set((int)(currentScore * 0.9)); // 10% decay
                region.isHighActivity = region.activityScore.get() > 100;
                // A region is dropped only when its score is below 10 and no player is counted in
                // it; a later move into its chunks recreates it with score 0.
                return region.activityScore.get() < 10 && region.playerCount.get() == 0;
            }
            return false;
        });
    }
    
    /**
     * Gets all high-activity regions
     */
    public List<RegionData> getHighActivityRegions() {
        // Highest score first.
        return regions.values().stream()
            .filter(r -> r.isHighActivity)
            .sorted((a, b) -> Integer.compare(b.activityScore.get(), a.activityScore.get()))
            .collect(Collectors.toList());
    }
    
    /**
     * Gets region statistics for a world
     */
    public Map<String, Object> getRegionStatistics(World world) {
        Map<String, Object> stats = new HashMap<>();
        List<RegionData> worldRegions = regions.values().stream()
            .filter(r -> r.worldName.equals(world.getName()))
            .collect(Collectors.toList());
        
        int totalRegions = worldRegions.size();
        // Active means at least one player is counted in the region.
        int activeRegions = (int) worldRegions.stream().filter(r -> r.playerCount.get() > 0).count();
        int optimizedRegions = (int) worldRegions.stream().filter(r -> r.isOptimized).count();
        int highActivityRegions = (int) worldRegions.stream().filter(r -> r.isHighActivity).count();
        
        stats.put("totalRegions", totalRegions);
        stats.put("activeRegions", activeRegions);
        stats.put("optimizedRegions", optimizedRegions);
        stats.put("highActivityRegions", highActivityRegions);
        
        return stats;
    }
    
    /**
     * Cleanup all regions
     */
    public void cleanup() {
        regions.clear();
        playerRegions.clear();
    }
    
    /**
     * Region data structure
     */
    public static class RegionData {
        public final String worldName;
        public final int regionX;
        public final int regionZ;
        public final Set<ChunkCoordinate> chunks;
        public final AtomicInteger playerCount;
        public final AtomicInteger activityScore;
        /**
         * Set at construction and by updateActivity; decayActivityScores uses it to spare regions
         * active within the last minute.
         */
        public long lastUpdate;
        /**
         * Recomputed whenever the score changes, here or in decayActivityScores, and true only
         * above 100.
         */
        public boolean isHighActivity;
        public volatile boolean isOptimized;
        
        public RegionData(String worldName, int regionX, int regionZ) {
            this.worldName = worldName;
            this.regionX = regionX;
            this.regionZ = regionZ;
            this.chunks = ConcurrentHashMap.newKeySet();
            this.playerCount = new AtomicInteger(0);
            this.activityScore = new AtomicInteger(0);
            this.lastUpdate = System.currentTimeMillis();
            this.isHighActivity = false;
            this.isOptimized = false;
        }
        
        public void addChunk(int chunkX, int chunkZ) {
            chunks.add(new ChunkCoordinate(chunkX, chunkZ));
        }
        
        public void updateActivity(int delta) {
            activityScore.addAndGet(delta);
            lastUpdate = System.currentTimeMillis();
            isHighActivity = activityScore.get() > 100;
        }
        
        public String getRegionKey() {
            return worldName + "_" + regionX + "_" + regionZ;
        }
    }
    
    /**
     * Player region tracking
     */
    public static class PlayerRegionData {
        public final UUID playerId;
        public String currentRegion;
        /**
         * The last 10 regions left, oldest first; adding an eleventh removes the one at index 0.
         */
        public final List<String> recentRegions;
        /**
         * Counts entries into each region, is never trimmed, and is the only input to
         * getPredictedRegions.
         */
        public final Map<String, Integer> regionVisitCount;
        public long lastRegionChange;
        
        public PlayerRegionData(UUID playerId) {
            this.playerId = playerId;
            this.recentRegions = new ArrayList<>();
            this.regionVisitCount = new HashMap<>();
            this.lastRegionChange = System.currentTimeMillis();
        }
        
        public void enterRegion(String regionKey) {
            // Re-entering the current region changes nothing, so visits count region changes, not
            // chunk moves.
            if (!regionKey.equals(currentRegion)) {
                if (currentRegion != null) {
                    recentRegions.add(currentRegion);
                    if (recentRegions.size() > 10) {
                        recentRegions.remove(0);
                    }
                }
                currentRegion = regionKey;
                regionVisitCount.merge(regionKey, 1, Integer::sum);
                lastRegionChange = System.currentTimeMillis();
            }
        }
        
        public List<String> getPredictedRegions() {
            // Simple prediction: regions player visits frequently
            return regionVisitCount.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(3)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        }
    }
    
    /**
     * Chunk coordinate hashable key
     */
    public static class ChunkCoordinate {
        public final int x;
        public final int z;
        
        public ChunkCoordinate(int x, int z) {
            this.x = x;
            this.z = z;
        }
        
        /**
         * equals and hashCode both use only x and z, so a region's chunk set holds each coordinate
         * once.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkCoordinate)) return false;
            ChunkCoordinate that = (ChunkCoordinate) o;
            return x == that.x && z == that.z;
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(x, z);
        }
    }
}
