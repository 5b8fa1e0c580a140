/*
 * Predicts which chunks a player is heading into and requests them asynchronously before the
 * player arrives. trackPlayerMovement feeds each location into a per-player PlayerMovementPattern,
 * which keeps the last 20 samples, averages their displacement and scores how straight the path
 * is; above a confidence of 0.7 its five projected chunks go to prefetchChunks. prefetchChunks
 * records each chunk in prefetchCache, keyed by ChunkKey, and issues a load through ChunkUtils
 * until one completes. A single background thread purges cache entries older than a minute and
 * patterns idle for two minutes, and shutdown stops that thread.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Predictive chunk prefetching system.
 * Analyzes player movement patterns and preloads chunks they're likely to enter,
 * using average velocity over a bounded history of recent locations.
 */
public class ChunkPrefetcher {
    
    private final JavaPlugin plugin;
    private final Map<UUID, PlayerMovementPattern> movementPatterns;
    /**
     * Shared between the server threads that call in, the load callbacks and the cleanup thread,
     * hence concurrent maps.
     */
    private final Map<ChunkKey, PrefetchData> prefetchCache;
    private final ScheduledExecutorService scheduler;
    
    // Configuration
    private final double confidenceThreshold = 0.7;
    
    public ChunkPrefetcher(JavaPlugin plugin) {
        this.plugin = plugin;
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.movementPatterns = new ConcurrentHashMap<>();
        this.prefetchCache = new ConcurrentHashMap<>();
        
        // Start background cleanup
        startCleanupTask();
    }
    
    /**
     * Start periodic cleanup task
     */
    private void startCleanupTask() {
        scheduler.scheduleAtFixedRate(() -> {
            // Entries expire 60 seconds after creation, whether or not their chunk loaded, so a
            // chunk can be requested again afterwards.
            long cutoff = System.currentTimeMillis() - 60000; // 1 minute
            prefetchCache.entrySet().removeIf(e -> e.getValue().timestamp < cutoff);
            
            // Drop patterns of players not updated for a while
            movementPatterns.entrySet().removeIf(e -> 
                e.getValue().lastUpdate < System.currentTimeMillis() - 120000); // 2 minutes
        }, 30, 30, TimeUnit.SECONDS);
    }
    
    /**
     * Track player movement and predict future chunk access
     */
    public void trackPlayerMovement(Player player) {
        PlayerMovementPattern pattern = movementPatterns.computeIfAbsent(
            player.getUniqueId(), k -> new PlayerMovementPattern(player.getUniqueId()));
        
        pattern.addLocation(player.getLocation());
        
        // Predict next chunks if confidence is high enough
        if (pattern.getConfidence() > confidenceThreshold) {
            List<ChunkKey> predictedChunks = pattern.getPredictedChunks();
            prefetchChunks(player.getWorld(), predictedChunks, pattern.getConfidence());
        }
    }
    
    /**
     * Prefetch chunks based on prediction
     */
    private void prefetchChunks(World world, List<ChunkKey> chunks, double confidence) {
        for (int i = 0; i < chunks.size(); i++) {
            ChunkKey key = chunks.get(i);
            
            // Calculate priority based on confidence and position
            double priority = confidence * (1.0 - (i * 0.15)); // Decay with distance
            
            // An existing entry is reused unchanged, keeping its original priority and timestamp,
            // so duplicate keys in the list or in later predictions share one record.
            PrefetchData data = prefetchCache.computeIfAbsent(key, 
                k -> new PrefetchData(k, priority));
            
            // The flag is set only when a load completes, so a chunk whose request is still
            // pending is requested again on the next call.
            if (!data.isPrefetched.get()) {
                // Prefetch in background
                ChunkUtils.getChunkAtAsync(world, key.x, key.z, plugin)
                    .thenAccept(chunk -> {
                        data.isPrefetched.set(true);
                        data.prefetchTask.complete(true);
                    })
                    .exceptionally(ex -> {
                        data.prefetchTask.completeExceptionally(ex);
                        return null;
                    });
            }
        }
    }
    
    /**
     * Prefetch chunks around a location (radius based)
     */
    public void prefetchArea(World world, Location center, int radius) {
        // Arithmetic shift by 4 divides block coordinates by 16 rounding down, so block -1 maps to
        // chunk -1.
        int centerX = center.getBlockX() >> 4;
        int centerZ = center.getBlockZ() >> 4;
        
        List<ChunkKey> chunks = new ArrayList<>();
        
        // Square area around the centre
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                chunks.add(new ChunkKey(world.getName(), centerX + x, centerZ + z));
            }
        }
        
        // Sort by distance - closest first
        chunks.sort((a, b) -> {
            double distA = Math.sqrt(Math.pow(a.x - centerX, 2) + Math.pow(a.z - centerZ, 2));
            double distB = Math.sqrt(Math.pow(b.x - centerX, 2) + Math.pow(b.z - centerZ, 2));
            return Double.compare(distA, distB);
        });
        
        // A fixed confidence of 1.0 gives these chunks the full priority scale.
        prefetchChunks(world, chunks, 1.0);
    }
    
    /**
     * Get prefetching statistics
     */
    public Map<String, Object> getPrefetchStatistics() {
        Map<String, Object> stats = new HashMap<>();
        
        int totalPrefetched = (int) prefetchCache.values().stream()
            .filter(d -> d.isPrefetched.get())
            .count();
        
        double avgConfidence = movementPatterns.values().stream()
            .mapToDouble(PlayerMovementPattern::getConfidence)
            .average()
            .orElse(0.0);
        
        stats.put("totalPrefetched", totalPrefetched);
        stats.put("cacheSize", prefetchCache.size());
        stats.put("trackedPlayers", movementPatterns.size());
        stats.put("averageConfidence", avgConfidence);
        
        return stats;
    }
    
    /**
     * Called when player disconnects
     */
    public void onPlayerQuit(Player player) {
        // Only the movement pattern is dropped; cache entries from this player's predictions stay
        // until the cleanup task expires them.
        movementPatterns.remove(player.getUniqueId());
    }
    
    /**
     * Shutdown and cleanup
     */
    public void shutdown() {
        scheduler.shutdown();
        try {
            // Waits up to five seconds for a running cleanup pass before forcing the executor
            // down.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
    }
    
    /**
     * Represents a chunk location key
     */
    public static class ChunkKey {
        /**
         * Equality and hashing use the world name and chunk coordinates, so keys built either way
         * match in prefetchCache.
         */
        public final String world;
        public final int x;
        public final int z;
        
        public ChunkKey(String world, int x, int z) {
            this.world = world;
            this.x = x;
            this.z = z;
        }
        
        public ChunkKey(Chunk chunk) {
            this.world = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkKey)) return false;
            ChunkKey key = (ChunkKey) o;
            return x == key.x && z == key.z && world.equals(key.world);
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(world, x, z);
        }
    }
    
    /**
     * Tracks movement pattern for a single player
     */
    public static class PlayerMovementPattern {
        private final UUID playerId;
        /**
         * Oldest sample first; addLocation drops the head once more than 20 are held.
         */
        private final Deque<Location> history;
        /**
         * Mean displacement between consecutive samples, in blocks per call to addLocation rather
         * than per second.
         */
        private Vector averageVelocity;
        private List<ChunkKey> predictedPath;
        private double pathConfidence;
        /**
         * Read by the cleanup thread to drop patterns not updated for two minutes.
         */
        private long lastUpdate;
        
        public PlayerMovementPattern(UUID playerId) {
            this.playerId = playerId;
            this.history = new LinkedList<>();
            this.averageVelocity = new Vector(0, 0, 0);
            this.predictedPath = new ArrayList<>();
            this.pathConfidence = 0.0;
            this.lastUpdate = System.currentTimeMillis();
        }
        
        public void addLocation(Location loc) {
            history.offer(loc);
            if (history.size() > 20) {
                history.poll();
            }
            
            // Calculate velocity
            calculatePattern();
            lastUpdate = System.currentTimeMillis();
        }
        
        private void calculatePattern() {
            // Two displacements, i.e. three samples, are needed before averaging.
            if (history.size() < 3) return;
            
            List<Location> locs = new ArrayList<>(history);
            Vector totalVelocity = new Vector(0, 0, 0);
            
            // Calculate average velocity
            for (int i = 1; i < locs.size(); i++) {
                Location prev = locs.get(i - 1);
                Location curr = locs.get(i);
                
                Vector vel = curr.toVector().subtract(prev.toVector());
                totalVelocity.add(vel);
            }
            
            // Divides the summed displacements by their count, samples minus one.
            this.averageVelocity = totalVelocity.multiply(1.0 / (locs.size() - 1));
            this.pathConfidence = calculateConfidence();
            
            // Predict future path
            predictPath();
        }
        
        private double calculateConfidence() {
            if (history.size() < 5) return 0.0;
            
            List<Location> locs = new ArrayList<>(history);
            double variance = 0.0;
            
            for (int i = 2; i < locs.size(); i++) {
                Vector v1 = locs.get(i - 1).toVector().subtract(locs.get(i - 2).toVector());
                Vector v2 = locs.get(i).toVector().subtract(locs.get(i - 1).toVector());
                
                // Steps shorter than about 0.03 blocks are skipped because the angle of a
                // near-zero vector is not meaningful.
                if (v1.lengthSquared() < 0.001 || v2.lengthSquared() < 0.001) continue;
                
                double angle = v1.angle(v2);
                variance += angle * angle;
            }
            
            // The divisor counts every adjacent pair of steps, including skipped ones, so pauses
            // lower the variance.
            variance /= (locs.size() - 2);
            // Vector.angle gives radians from 0 to pi; a constant 0.5 radian turn yields variance
            // 0.25 and confidence 1 - 0.25 / pi, about 0.92, and a mean squared angle of pi or
            // more clamps to 0.
            return Math.max(0, 1.0 - (variance / Math.PI));
        }
        
        private void predictPath() {
            predictedPath.clear();
            
            // Below 0.5 the prediction list is emptied rather than left stale.
            if (history.isEmpty() || pathConfidence < 0.5) return;
            
            Location last = history.peekLast();
            World world = last.getWorld();
            
            // Predict five points ahead in the direction of movement
            for (int i = 1; i <= 5; i++) {
                // Projects 5, 10, 15, 20 and 25 average steps ahead; with x = 100 and velocity 0.4
                // the points are 102 to 110, all in chunk 6, so the list can repeat a key.
                double predictX = last.getX() + (averageVelocity.getX() * i * 5.0);
                double predictZ = last.getZ() + (averageVelocity.getZ() * i * 5.0);
                
                // Flooring before the shift keeps negative coordinates in the correct chunk.
                int chunkX = (int) Math.floor(predictX) >> 4;
                int chunkZ = (int) Math.floor(predictZ) >> 4;
                
                predictedPath.add(new ChunkKey(world.getName(), chunkX, chunkZ));
            }
        }
        
        public List<ChunkKey> getPredictedChunks() {
            // Returns a copy so callers are unaffected when predictPath clears and refills the
            // list.
            return new ArrayList<>(predictedPath);
        }
        
        public double getConfidence() {
            return pathConfidence;
        }
    }
    
    /**
     * Tracks prefetch data and status
     */
    public static class PrefetchData {
        public final ChunkKey chunk;
        public final long timestamp;
        public final double priority;
        public final AtomicBoolean isPrefetched;
        /**
         * Completed with true when the load finishes or exceptionally when it fails.
         */
        public final CompletableFuture<Boolean> prefetchTask;
        
        public PrefetchData(ChunkKey chunk, double priority) {
            this.chunk = chunk;
            this.timestamp = System.currentTimeMillis();
            this.priority = priority;
            this.isPrefetched = new AtomicBoolean(false);
            this.prefetchTask = new CompletableFuture<>();
        }
    }
}
