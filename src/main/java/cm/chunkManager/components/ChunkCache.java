/*
 * Tracks chunks by world name and coordinates in a size-bounded concurrent map, where each entry
 * holds one of three states (queued, keep-loaded, cached) and a last-touched time. A chunk added
 * to the queue is later handed out by pollFromQueue, which moves it to keep-loaded. addToCache
 * marks a chunk cached, and only cached entries leave through expiry or oldest-first eviction when
 * the map is full. Every state change goes through CacheEntry.setState, which adjusts the shared
 * queued and keepLoaded counters. The pending queue can hold stale keys, which polling skips.
 */
package cm.chunkManager.components;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkCache {
    private final JavaPlugin plugin;
    private final Map<ChunkKey, CacheEntry> cache;
    private final Queue<ChunkKey> pending;
    /**
     * Counts entries currently in the QUEUED state, which is not the same as the pending queue's
     * length because pending can still hold stale keys.
     */
    private final AtomicInteger queued = new AtomicInteger();
    private final AtomicInteger keepLoaded = new AtomicInteger();
    private final int maxCacheSize;
    /**
     * Milliseconds, because cleanExpiredCache subtracts it from System.currentTimeMillis().
     */
    private final int cacheExpirationTime;

    public ChunkCache(JavaPlugin plugin, int maxCacheSize, int cacheExpirationTime) {
        this.plugin = plugin;
        this.maxCacheSize = maxCacheSize;
        this.cacheExpirationTime = cacheExpirationTime;
        this.cache = new ConcurrentHashMap<>();
        this.pending = new ConcurrentLinkedQueue<>();
    }

    public void addToQueue(Chunk chunk) {
        addToQueue(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
    }

    public void addToQueue(String world, int x, int z) {
        ChunkKey key = new ChunkKey(world, x, z);
        CacheEntry entry = entryFor(key);
        // setState returns false when the entry is already QUEUED, so queuing a chunk twice offers
        // its key once. A null entry means the map is full with no cached entry to evict, and the
        // request is dropped.
        if (entry != null && entry.setState(ChunkState.QUEUED, this)) {
            pending.offer(key);
        }
    }

    public ChunkKey pollFromQueue() {
        ChunkKey key;
        // Skips keys whose entry was removed or moved to another state after being queued. A key
        // is returned only while its entry is still QUEUED, and it is switched to KEEP_LOADED in
        // the same step.
        while ((key = pending.poll()) != null) {
            CacheEntry entry = cache.get(key);
            if (entry != null && entry.state == ChunkState.QUEUED && entry.setState(ChunkState.KEEP_LOADED, this)) {
                return key;
            }
        }
        return null;
    }

    public boolean isQueueEmpty() {
        return pending.isEmpty();
    }

    public int getQueueSize() {
        return Math.max(0, queued.get());
    }

    public void addToCache(Chunk chunk) {
        CacheEntry entry = entryFor(new ChunkKey(chunk));
        if (entry != null) {
            // Overrides any current state, including QUEUED or KEEP_LOADED. A queued key left in
            // pending is then skipped by pollFromQueue.
            entry.setState(ChunkState.CACHED, this);
        }
    }

    public void removeFromCache(Chunk chunk) {
        remove(new ChunkKey(chunk));
    }

    public boolean isCached(Chunk chunk) {
        CacheEntry entry = cache.get(new ChunkKey(chunk));
        return entry != null && entry.state == ChunkState.CACHED;
    }

    public void addToKeepLoaded(Chunk chunk) {
        addToKeepLoaded(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
    }

    public void addToKeepLoaded(String world, int x, int z) {
        CacheEntry entry = entryFor(new ChunkKey(world, x, z));
        if (entry != null) {
            entry.setState(ChunkState.KEEP_LOADED, this);
        }
    }

    public void removeFromKeepLoaded(Chunk chunk) {
        ChunkKey key = new ChunkKey(chunk);
        CacheEntry entry = cache.get(key);
        // Only a keep-loaded entry is removed, so a queued or cached entry for the same chunk
        // stays.
        if (entry != null && entry.state == ChunkState.KEEP_LOADED) {
            remove(key);
        }
    }

    public boolean shouldKeepLoaded(Chunk chunk) {
        CacheEntry entry = cache.get(new ChunkKey(chunk));
        return entry != null && entry.state == ChunkState.KEEP_LOADED;
    }

    public int getKeepLoadedSize() {
        return Math.max(0, keepLoaded.get());
    }

    public void cleanExpiredCache() {
        // For example, an expiration of 300000 at time 1000000 gives a cutoff of 700000, and
        // cached entries last touched before that are removed. Queued and keep-loaded entries
        // never expire here.
        long cutoff = System.currentTimeMillis() - cacheExpirationTime;
        // ConcurrentHashMap iterators tolerate removal during the loop.
        for (Map.Entry<ChunkKey, CacheEntry> entry : cache.entrySet()) {
            CacheEntry e = entry.getValue();
            if (e.state == ChunkState.CACHED && e.touched < cutoff) {
                remove(entry.getKey());
            }
        }
    }

    /**
     * An existing entry gets its touch time refreshed and is returned. When the map is at
     * capacity, one cached entry is evicted first. If no cached entry exists to evict, null is
     * returned and nothing is inserted.
     */
    private CacheEntry entryFor(ChunkKey key) {
        CacheEntry existing = cache.get(key);
        if (existing != null) {
            existing.touched = System.currentTimeMillis();
            return existing;
        }
        if (cache.size() >= maxCacheSize) {
            evictOldest();
            if (cache.size() >= maxCacheSize) {
                return null;
            }
        }
        return cache.computeIfAbsent(key, k -> new CacheEntry());
    }

    private void remove(ChunkKey key) {
        CacheEntry removed = cache.remove(key);
        if (removed != null) {
            // Setting the state to null decrements whichever counter the removed entry was counted
            // in.
            removed.setState(null, this);
        }
    }

    private void evictOldest() {
        // Scans every entry and considers only CACHED ones, so queued and keep-loaded chunks are
        // never evicted to make room.
        cache.entrySet().stream()
                .filter(e -> e.getValue().state == ChunkState.CACHED)
                .min(Comparator.comparingLong(e -> e.getValue().touched))
                .map(Map.Entry::getKey)
                .ifPresent(this::remove);
    }

    /**
     * Entries are dropped without going through setState, so the counters are reset directly.
     */
    public void clearAll() {
        cache.clear();
        pending.clear();
        queued.set(0);
        keepLoaded.set(0);
    }

    /**
     * New entries start with a null state and are not counted in either counter until setState
     * assigns one.
     */
    private static class CacheEntry {
        volatile long touched = System.currentTimeMillis();
        volatile ChunkState state;

        /**
         * Synchronized per entry so the old state's decrement and the new state's increment happen
         * together. For example, QUEUED to KEEP_LOADED decrements queued and increments
         * keepLoaded. Setting the same state again returns false without touching the counters or
         * the timestamp.
         */
        synchronized boolean setState(ChunkState next, ChunkCache cache) {
            if (state == next) return false;
            if (state == ChunkState.QUEUED) cache.queued.decrementAndGet();
            else if (state == ChunkState.KEEP_LOADED) cache.keepLoaded.decrementAndGet();
            if (next == ChunkState.QUEUED) cache.queued.incrementAndGet();
            else if (next == ChunkState.KEEP_LOADED) cache.keepLoaded.incrementAndGet();
            state = next;
            touched = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Equality and hash use the world name, x and z, so keys built from a Chunk or from raw
     * coordinates match.
     */
    public static class ChunkKey {
        public final String world;
        public final int x;
        public final int z;

        public ChunkKey(Chunk chunk) {
            this(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        }

        public ChunkKey(String world, int x, int z) {
            this.world = world;
            this.x = x;
            this.z = z;
        }
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            return o instanceof ChunkKey key && x == key.x && z == key.z && world.equals(key.world);
        }

        @Override public int hashCode() { return Objects.hash(world, x, z); }
    }

    private enum ChunkState {
        QUEUED,
        KEEP_LOADED,
        CACHED
    }
}
