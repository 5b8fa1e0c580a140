/*
 * Keeps a per-chunk cost record, keyed by "world;x;z", that stores entity and tile-entity counts
 * and a weighted score. updateAll is called repeatedly, and each pass scans up to chunksPerPass
 * loaded chunks, continuing from where worldCursor and chunkCursor left the previous pass. At the
 * end of each pass it prunes records not updated within the last minute. getTopChunks, getCost and
 * snapshot read the concurrent map, while the cursors are unsynchronized fields shared between
 * passes.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkCostTracker {
    private final JavaPlugin plugin;
    private final Map<String, ChunkCost> costs;
    private int chunksPerPass = 250;
    private int worldCursor;
    private int chunkCursor;
    private volatile boolean enabled;
    private static final long STALE_MS = 60000L;

    public ChunkCostTracker(JavaPlugin plugin) {
        this.plugin = plugin;
        this.costs = new ConcurrentHashMap<>();
        this.enabled = true;
    }

    public void setChunksPerPass(int chunksPerPass) {
        // The per-pass budget never drops below 20.
        this.chunksPerPass = Math.max(20, chunksPerPass);
    }

    private String key(String world, int x, int z) { 
        return world + ";" + x + ";" + z; 
    }

    public void updateChunk(Chunk chunk) {
        if (!enabled) return;
        String k = key(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        ChunkCost cost = costs.computeIfAbsent(k, i -> new ChunkCost(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));
        int entities = 0;
        // On Folia the entity count is skipped and stays 0, so the score there reflects tile
        // entities only.
        if (!Scheduler.isFolia()) {
            try { entities = chunk.getEntities().length; } catch (Exception ignored) {}
        }
        int tileEntities = ChunkUtils.countTileEntities(chunk);
        cost.entityCount = entities;
        cost.tileEntityCount = tileEntities;
        // Tile entities weigh 5 and entities weigh 2. For example, 3 entities and 4 tile entities
        // give 6 + 20 = 26.
        cost.costScore = (entities * 2.0) + (tileEntities * 5.0);
        cost.lastUpdate = System.currentTimeMillis();
    }

    public void updateAll() {
        if (!enabled) return;
        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) return;
        // Walks loaded chunks round-robin across worlds, resuming from the saved cursors each pass
        int budget = chunksPerPass;
        int worldsVisited = 0;
        // The extra step allowed by <= lets a pass wrap from the last world back to world 0. It
        // also ends the loop when every world has been passed without using up the budget, for
        // example when all worlds have no loaded chunks.
        while (budget > 0 && worldsVisited <= worlds.size()) {
            if (worldCursor >= worlds.size()) {
                worldCursor = 0;
                chunkCursor = 0;
            }
            World world = worlds.get(worldCursor);
            Chunk[] loaded = world.getLoadedChunks();
            // This world is finished, so the chunk cursor resets and the pass moves on to the next
            // world.
            if (chunkCursor >= loaded.length) {
                chunkCursor = 0;
                worldCursor++;
                worldsVisited++;
                continue;
            }
            // For example, with 600 loaded chunks, the cursor at 500 and a budget of 250, end
            // becomes 600. That scans 100 chunks and leaves 150 of the budget for the next world.
            int end = Math.min(loaded.length, chunkCursor + budget);
            for (int i = chunkCursor; i < end; i++) {
                Chunk chunk = loaded[i];
                if (Scheduler.isFolia()) {
                    // On Folia the update is handed to the chunk's scheduler instead of running
                    // inline, and isLoaded is checked inside the task.
                    Scheduler.runAtChunk(plugin, world, chunk.getX(), chunk.getZ(), () -> {
                        if (chunk.isLoaded()) updateChunk(chunk);
                    });
                } else if (chunk.isLoaded()) {
                    updateChunk(chunk);
                }
            }
            // Chunks skipped because they were unloaded still use up the budget.
            budget -= end - chunkCursor;
            chunkCursor = end;
        }
        // Records not refreshed within STALE_MS are dropped. If a full round over all loaded
        // chunks takes longer than a minute at this budget, some records disappear before they are
        // visited again.
        cleanup();
    }

    public List<ChunkCost> getTopChunks(int count) {
        // Sorted from highest score to lowest. A count larger than the number of records returns
        // all of them.
        return costs.values().stream()
                .sorted(Comparator.<ChunkCost>comparingDouble(c -> c.costScore).reversed())
                .limit(count)
                .collect(Collectors.toList());
    }

    public ChunkCost getCost(String world, int x, int z) {
        return costs.get(key(world, x, z));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void cleanup() {
        long cutoff = System.currentTimeMillis() - STALE_MS;
        // Removing through the values view deletes the matching map entries.
        costs.values().removeIf(c -> c.lastUpdate < cutoff);
    }

    public void onChunkUnload(String world, int x, int z) {
        costs.remove(key(world, x, z));
    }

    public List<ChunkCost> snapshot() {
        return new ArrayList<>(costs.values());
    }

    public static class ChunkCost {
        public final String worldName;
        public final int x;
        public final int z;
        public int entityCount;
        public int tileEntityCount;
        public double costScore;
        public long lastUpdate;

        public ChunkCost(String worldName, int x, int z) {
            this.worldName = worldName;
            this.x = x;
            this.z = z;
            this.entityCount = 0;
            this.tileEntityCount = 0;
            this.costScore = 0.0;
            this.lastUpdate = System.currentTimeMillis();
        }
    }
}
