/*
 * Keeps chunks held by plugin chunk tickets for a set duration and releases them when they expire
 * or are removed. Each ticket is recorded in a concurrent map keyed by world name and chunk
 * coordinates. The chunk is then loaded asynchronously and given the plugin's ticket through a
 * method found by reflection, or only loaded when that method is absent. A global timer every 200
 * ticks drops expired entries and removes their tickets. shutdown stops the timer, releases
 * tickets on loaded chunks and disables further additions.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkTicketManager {
    private final JavaPlugin plugin;
    private final Map<String, TicketData> tickets;
    private volatile boolean enabled;
    private Scheduler.Handle cleanupHandle;

    /**
     * Static and shared by all instances; each invoke below is guarded by ticketApiAvailable.
     */
    private static Method addTicketMethod;
    private static Method removeTicketMethod;
    private static boolean ticketApiChecked = false;
    private static boolean ticketApiAvailable = false;

    public ChunkTicketManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.tickets = new ConcurrentHashMap<>();
        this.enabled = true;
        checkTicketApi();
        startCleanup();
    }

    private void checkTicketApi() {
        // The flag is set before the lookup, so later instances reuse the first result even when
        // the lookup failed.
        if (!ticketApiChecked) {
            ticketApiChecked = true;
            try {
                addTicketMethod = Chunk.class.getMethod("addPluginChunkTicket", Plugin.class);
                removeTicketMethod = Chunk.class.getMethod("removePluginChunkTicket", Plugin.class);
                ticketApiAvailable = true;
            } catch (NoSuchMethodException e) {
                ticketApiAvailable = false;
            }
        }
    }

    private void startCleanup() {
        // Starts after 200 ticks and repeats every 200, which is 10 seconds at the normal 20 ticks
        // per second.
        cleanupHandle = Scheduler.runGlobalTimer(plugin, this::cleanup, 200L, 200L);
    }

    public void addTicket(World world, int cx, int cz, String reason, long durationMs) {
        if (!enabled) return;

        String key = ticketKey(world.getName(), cx, cz);
        // Adding the same chunk again replaces its entry, so expiry restarts from now with the new
        // duration. The entry is written before the async load, so hasTicket is true at once.
        tickets.put(key, new TicketData(world.getName(), cx, cz, reason, durationMs));

        if (ticketApiAvailable) {
            ChunkUtils.getChunkAtAsync(world, cx, cz, plugin)
                    .thenAccept(chunk -> {
                        try {
                            // Runs when the async load finishes; invoke failures are dropped
                            // silently and the map entry stays.
                            addTicketMethod.invoke(chunk, plugin);
                        } catch (Exception ignored) {}
                    });
        } else {
            // Fallback without the ticket API: only load the chunk async
            ChunkUtils.getChunkAtAsync(world, cx, cz, plugin);
        }
    }

    public void removeTicket(World world, int cx, int cz) {
        String key = ticketKey(world.getName(), cx, cz);
        // Only chunks with a recorded entry get their ticket removed; an unknown chunk is a no-op.
        TicketData data = tickets.remove(key);
        if (data == null) return;

        if (ticketApiAvailable) {
            ChunkUtils.getChunkAtAsync(world, cx, cz, plugin)
                    .thenAccept(chunk -> {
                        try {
                            removeTicketMethod.invoke(chunk, plugin);
                        } catch (Exception ignored) {}
                    });
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasTicket(String worldName, int cx, int cz) {
        String key = ticketKey(worldName, cx, cz);
        TicketData data = tickets.get(key);
        // Expired entries stay in the map until the next cleanup, so expiry is checked here as
        // well.
        return data != null && !data.isExpired();
    }

    public void cleanup() {
        // Each expired entry is dropped, and its ticket removal is started asynchronously without
        // being awaited. If its world is no longer loaded, the entry is dropped without touching
        // the chunk.
        tickets.entrySet().removeIf(entry -> {
            TicketData data = entry.getValue();
            if (!data.isExpired()) return false;

            if (ticketApiAvailable) {
                World world = Bukkit.getWorld(data.world);
                if (world != null) {
                    ChunkUtils.getChunkAtAsync(world, data.cx, data.cz, plugin)
                            .thenAccept(chunk -> {
                                try {
                                    removeTicketMethod.invoke(chunk, plugin);
                                } catch (Exception ignored) {}
                            });
                }
            }
            return true;
        });
    }

    public int getActiveTicketCount() {
        return (int) tickets.values().stream().filter(t -> !t.isExpired()).count();
    }

    public void shutdown() {
        if (cleanupHandle != null) cleanupHandle.cancel();

        for (Map.Entry<String, TicketData> entry : tickets.entrySet()) {
            TicketData data = entry.getValue();
            if (ticketApiAvailable) {
                World world = Bukkit.getWorld(data.world);
                // Releases tickets only on chunks that are already loaded, and does it
                // synchronously on the calling thread, because getChunkAt on an unloaded chunk
                // would load it.
                if (world != null && world.isChunkLoaded(data.cx, data.cz)) {
                    try {
                        Chunk chunk = world.getChunkAt(data.cx, data.cz);
                        removeTicketMethod.invoke(chunk, plugin);
                    } catch (Exception ignored) {}
                }
            }
        }

        tickets.clear();
        // addTicket does nothing after this; removeTicket can still be called but finds nothing.
        enabled = false;
    }

    private String ticketKey(String worldName, int cx, int cz) {
        return worldName + ":" + cx + ":" + cz;
    }

    public static class TicketData {
        public final String world;
        public final int cx, cz;
        public final String reason;
        public final long expiry;
        public final long createdAt;

        public TicketData(String world, int cx, int cz, String reason, long durationMs) {
            this.world = world;
            this.cx = cx;
            this.cz = cz;
            this.reason = reason;
            this.createdAt = System.currentTimeMillis();
            // For example, durationMs 30000 expires 30 seconds after creation. Zero or negative
            // durations count as expired at once because isExpired uses >=, and a duration near
            // Long.MAX_VALUE wraps expiry negative with the same result.
            this.expiry = createdAt + durationMs;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= expiry;
        }
    }
}
