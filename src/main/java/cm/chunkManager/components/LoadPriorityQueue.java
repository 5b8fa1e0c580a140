package cm.chunkManager.components;

import java.util.Objects;
import java.util.concurrent.PriorityBlockingQueue;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Priority-based chunk loading queue. Chunks are loaded in order of priority
 * based on distance and load reason.
 */
public class LoadPriorityQueue {
    private final JavaPlugin plugin;
    private final PriorityBlockingQueue<PrioritizedLoad> queue;

    public LoadPriorityQueue(JavaPlugin plugin) {
        this.plugin = plugin;
        // The initial capacity of 64 is not a limit. The queue is unbounded and grows as requests
        // are offered.
        this.queue = new PriorityBlockingQueue<>(64);
    }

    /**
     * Add a load request to the priority queue.
     * @param world World name
     * @param chunkX Chunk X coordinate
     * @param chunkZ Chunk Z coordinate
     * @param reason Why this chunk needs loading
     * @param priority Higher = more important
     */
    public void enqueue(String world, int chunkX, int chunkZ, LoadReason reason, double priority) {
        // offer does not consult equals, so the same chunk enqueued twice is held, and later
        // polled, twice.
        queue.offer(new PrioritizedLoad(world, chunkX, chunkZ, reason, priority));
    }

    /**
     * Get the highest priority load request, or null if empty.
     */
    public PrioritizedLoad poll() {
        return queue.poll();
    }

    /**
     * Check if there are pending loads.
     */
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Get the current queue size.
     */
    public int size() {
        return queue.size();
    }

    /**
     * Clear all pending loads.
     */
    public void clear() {
        queue.clear();
    }

    /**
     * Calculate priority based on distance from the player and the load reason.
     */
    public static double calculatePriority(Location playerLoc, int chunkX, int chunkZ, LoadReason reason) {
        // An arithmetic shift by 4 turns a block coordinate into a chunk coordinate and floors
        // negatives. Block -1 gives chunk -1, and block 17 gives chunk 1.
        double playerCX = playerLoc.getBlockX() >> 4;
        double playerCZ = playerLoc.getBlockZ() >> 4;
        double dist = Math.sqrt(Math.pow(chunkX - playerCX, 2) + Math.pow(chunkZ - playerCZ, 2));

        // Closer chunks have higher priority
        double distancePriority = Math.max(0, 100.0 - (dist * 2));

        // Reason modifier
        double reasonBoost = reason.boost;

        // Example: 10 chunks away for TELEPORT gives 100 - 20 + 30 = 110. The distance term
        // reaches 0 at 50 chunks, and beyond that only the reason boost separates requests.
        return distancePriority + (reasonBoost * 10);
    }

    /**
     * Reason for loading a chunk.
     */
    public enum LoadReason {
        PLAYER_MOVEMENT(1.0),
        TELEPORT(3.0),
        PORTAL(2.5),
        PREFETCH(0.5),
        BACKGROUND(0.1);

        public final double boost;

        LoadReason(double boost) {
            this.boost = boost;
        }
    }

    /**
     * A prioritized load request.
     */
    public static class PrioritizedLoad implements Comparable<PrioritizedLoad> {
        public final String world;
        public final int chunkX;
        public final int chunkZ;
        public final double priority;
        public final long timestamp;
        public final LoadReason reason;

        public PrioritizedLoad(String world, int chunkX, int chunkZ, LoadReason reason, double priority) {
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.reason = reason;
            this.priority = priority;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Ordering uses priority, then creation time. equals and hashCode use only world and
         * coordinates. Two requests made in the same millisecond with equal priority compare as 0,
         * and their relative order is not fixed.
         */
        @Override
        public int compareTo(PrioritizedLoad other) {
            // Higher priority = earlier
            int cmp = Double.compare(other.priority, this.priority);
            if (cmp != 0) {
                return cmp;
            }
            // Earlier timestamp = earlier
            return Long.compare(this.timestamp, other.timestamp);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PrioritizedLoad)) {
                return false;
            }
            PrioritizedLoad that = (PrioritizedLoad) o;
            // world must be non-null here, or this throws.
            return chunkX == that.chunkX && chunkZ == that.chunkZ && world.equals(that.world);
        }

        @Override
        public int hashCode() {
            return Objects.hash(world, chunkX, chunkZ);
        }
    }
}
