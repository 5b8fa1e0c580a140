/*
 * Keeps a persisted set of frozen chunk keys in "world;x;z" form and holds each frozen chunk
 * loaded with a plugin chunk ticket. The constructor reads frozen.yml from the plugin's data
 * folder and then requests tickets for every loaded key. freeze, unfreeze and clear update the set
 * first, then queue an asynchronous save of the whole set. After that they fetch the chunk
 * asynchronously and add or remove the ticket on the chunk's scheduler.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

public class ChunkFreezer {
    private final ChunkManager plugin;
    private final File dataFile;
    private final Set<String> frozenChunks = ConcurrentHashMap.newKeySet();
    /**
     * Coalesces saves: while one write is pending, further save calls return early. That pending
     * write copies the set when it runs, so it picks up the later changes.
     */
    private final AtomicBoolean saveQueued = new AtomicBoolean();

    public ChunkFreezer(ChunkManager plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "frozen.yml");
        load();
        keepFrozenLoaded();
    }

    public boolean freeze(String world, int x, int z) {
        String key = world + ";" + x + ";" + z;
        // Set.add returns false for a chunk that is already frozen, so no second save or ticket
        // request happens.
        if (frozenChunks.add(key)) {
            save();
            hold(world, x, z, true);
            return true;
        }
        return false;
    }

    public boolean unfreeze(String world, int x, int z) {
        String key = world + ";" + x + ";" + z;
        if (frozenChunks.remove(key)) {
            save();
            hold(world, x, z, false);
            return true;
        }
        return false;
    }

    public boolean isFrozen(String world, int x, int z) {
        return frozenChunks.contains(world + ";" + x + ";" + z);
    }

    public Set<String> getFrozenChunks() {
        // Returns an unmodifiable copy, so callers cannot change the frozen set.
        return Set.copyOf(frozenChunks);
    }

    public int clear() {
        // The set is copied before clearing so that tickets can be released for every previously
        // frozen key. The copy's size is the returned count.
        List<String> previous = new ArrayList<>(frozenChunks);
        frozenChunks.clear();
        save();
        for (String key : previous) {
            // Keys that do not split into exactly three parts, or whose coordinates fail to parse,
            // are skipped.
            String[] parts = key.split(";");
            if (parts.length == 3) {
                try {
                    hold(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), false);
                } catch (NumberFormatException ignored) {}
            }
        }
        return previous.size();
    }

    private void hold(String worldName, int x, int z, boolean add) {
        World world = Bukkit.getWorld(worldName);
        // An unknown or unloaded world is ignored, while the key stays in the set.
        if (world == null) return;
        ChunkUtils.getChunkAtAsync(world, x, z, plugin).thenAccept(chunk -> {
            if (chunk == null) return;
            // The ticket change runs through Scheduler.runAtChunk, and any exception it throws is
            // swallowed.
            Scheduler.runAtChunk(plugin, world, x, z, () -> {
                try {
                    if (add) chunk.addPluginChunkTicket(plugin);
                    else chunk.removePluginChunkTicket(plugin);
                } catch (Exception ignored) {}
            });
        });
    }

    private void keepFrozenLoaded() {
        for (String key : frozenChunks) {
            String[] parts = key.split(";");
            if (parts.length == 3) {
                try {
                    hold(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), true);
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    private void load() {
        if (!dataFile.exists()) return;
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        // Keys are added without validation. Malformed ones are skipped later when tickets are
        // requested.
        frozenChunks.addAll(data.getStringList("frozen"));
        if (!frozenChunks.isEmpty()) {
            plugin.getLogger().info("Loaded " + frozenChunks.size() + " frozen chunks");
        }
    }

    private void save() {
        if (!saveQueued.compareAndSet(false, true)) return;
        Scheduler.runAsync(plugin, () -> {
            // Locking on dataFile keeps two background writes from overlapping on the file.
            synchronized (dataFile) {
                // The flag is cleared before the set is copied. A change made after the reset
                // queues a new save, and a change made before it is included in this write.
                saveQueued.set(false);
                YamlConfiguration data = new YamlConfiguration();
                data.set("frozen", new ArrayList<>(frozenChunks));
                try {
                    data.save(dataFile);
                } catch (IOException e) {
                    plugin.getLogger().warning("Failed to save frozen chunks: " + e.getMessage());
                }
            }
        });
    }
}
