/*
 * Decides which chunks and worlds other code should leave alone, using state refreshed on a timer
 * and on chunk loads. A global timer, started by the constructor, records each online player's
 * chunk and every five seconds rebuilds per-world sets of force-loaded and plugin-ticketed chunk
 * keys; isProtected and its two helpers only read those cached sets. Separately, each newly
 * generated chunk that loads farther than view distance plus three chunks from every recorded
 * player adds a timestamp to its world's deque. isPregenActive reports pre-generation once that
 * deque holds the threshold count within the time window. shutdown cancels the timer and empties
 * all four maps.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Tells which chunks must be left alone: ones that are force-loaded or covered
 * by a plugin ticket, and worlds where a pre-generation appears to be running.
 */
public class PreloadGuard implements Listener {

    private final ChunkManager plugin;

    /**
     * Last known chunk of each online player, written by recordPlayer and read by isNearAnyPlayer;
     * entries for players who went offline are removed on each tracker run.
     */
    private final Map<UUID, PlayerPos> playerChunks;
    /**
     * Per world, the millisecond timestamps of new-chunk loads far from every player, oldest
     * first, since prune depends on that order.
     */
    private final Map<String, Deque<Long>> pregenActivity;

    /**
     * Per world name, keys built by chunkKey; each refresh puts in a fresh set instead of changing
     * the old one, so a reader sees one whole snapshot.
     */
    private final Map<String, Set<Long>> forceLoadedCache;
    private final Map<String, Set<Long>> pluginTicketCache;

    private boolean respectForceLoaded;
    private boolean respectPluginTickets;
    private boolean pauseDuringPregen;
    private long pregenWindowMs;
    private int pregenThreshold;

    private boolean cacheWarned;
    /**
     * Starts at zero, so the first tracker run always rebuilds the caches.
     */
    private long lastCacheRefresh;

    private Scheduler.Handle trackerHandle;

    private static final String[] KNOWN_PREGEN = {
            "Chunky", "WorldBorder", "FastAsyncWorldEdit", "Pl3xMap", "Terra"
    };

    public PreloadGuard(ChunkManager plugin) {
        this.plugin = plugin;

        this.playerChunks = new ConcurrentHashMap<>();
        this.pregenActivity = new ConcurrentHashMap<>();
        this.forceLoadedCache = new ConcurrentHashMap<>();
        this.pluginTicketCache = new ConcurrentHashMap<>();

        loadConfig();
        startTracker();
    }

    private void loadConfig() {
        respectForceLoaded   = plugin.getConfig().getBoolean("preloaded-chunks.respect-force-loaded", true);
        respectPluginTickets = plugin.getConfig().getBoolean("preloaded-chunks.respect-plugin-tickets", true);
        pauseDuringPregen    = plugin.getConfig().getBoolean("preloaded-chunks.pause-unload-during-pregen", true);
        // The seconds value is multiplied as a long and floored at one second, so 0 or a negative
        // setting gives a 1000 ms window and the default 5 gives 5000 ms.
        pregenWindowMs       = Math.max(1000, plugin.getConfig().getInt("preloaded-chunks.pregen-detect-seconds", 5) * 1000L);
        pregenThreshold      = Math.max(1, plugin.getConfig().getInt("preloaded-chunks.pregen-chunk-threshold", 12));
    }

    public void reloadConfig() {
        loadConfig();
    }

    private void startTracker() {
        // Passes 20 ticks as both delay and period, so player positions are about one second old
        // at most at 20 TPS.
        trackerHandle = Scheduler.runGlobalTimer(plugin, this::trackPlayers, 20L, 20L);
    }

    /** Per-second snapshot of player positions plus a refresh of the cached protection sets. */
    private void trackPlayers() {
        long now = System.currentTimeMillis();

        if (now - lastCacheRefresh >= 5000L) {
            lastCacheRefresh = now;
            refreshProtectionCache();
        }

        Set<UUID> online = new HashSet<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            online.add(player.getUniqueId());
            // On Folia a player's location is read on that entity's scheduler, so the position
            // reaches the map later rather than during this loop.
            if (Scheduler.isFolia()) {
                Scheduler.runEntity(plugin, player, () -> recordPlayer(player));
            } else {
                recordPlayer(player);
            }
        }
        // Drops positions of players no longer online so they stop counting as nearby for chunk
        // loads.
        playerChunks.keySet().retainAll(online);
    }

    private void recordPlayer(Player player) {
        Location loc = player.getLocation();
        World world = loc.getWorld();
        if (world != null) {
            // Shifting right by 4 floors block coordinates to chunk coordinates, e.g. block x -1
            // gives chunk -1 and block x 31 gives chunk 1.
            playerChunks.put(player.getUniqueId(),
                    new PlayerPos(world.getName(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        // Only first-time generated chunks count toward pre-generation; loads of existing chunks
        // are ignored, as is everything when pausing is off.
        if (!pauseDuringPregen || !event.isNewChunk()) {
            return;
        }
        World world = event.getWorld();
        if (plugin.isWorldBlacklisted(world)) {
            return;
        }
        int cx = event.getChunk().getX();
        int cz = event.getChunk().getZ();

        // New chunks right around a player are ordinary exploration, not pre-generation.
        int near = world.getViewDistance() + 3;
        // With view distance 10 the radius is 13, so a new chunk more than 13 chunks away on
        // either axis from every tracked player in this world counts as pre-generation.
        if (!isNearAnyPlayer(world.getName(), cx, cz, near)) {
            recordPregen(world.getName());
        }
    }

    private boolean isNearAnyPlayer(String world, int cx, int cz, int radius) {
        for (PlayerPos pos : playerChunks.values()) {
            if (pos.world.equals(world)) {
                // Distance is the larger of the two axis offsets, so the area checked around each
                // player is a square of chunks.
                int dist = Math.max(Math.abs(pos.cx - cx), Math.abs(pos.cz - cz));
                if (dist <= radius) {
                    return true;
                }
            }
        }
        return false;
    }

    private void recordPregen(String world) {
        long now = System.currentTimeMillis();
        Deque<Long> recent = pregenActivity.computeIfAbsent(world, k -> new ConcurrentLinkedDeque<>());
        recent.addLast(now);
        // Pruning on every insert keeps the deque limited to what one window holds.
        prune(recent, now - pregenWindowMs);
    }

    private void prune(Deque<Long> recent, long cutoff) {
        Long head;
        // Timestamps are appended in time order, so the scan stops at the first entry inside the
        // window instead of walking the whole deque.
        while ((head = recent.peekFirst()) != null && head < cutoff) {
            recent.pollFirst();
        }
    }

    /** Rebuilds the per-world protected-chunk sets from the Bukkit API. */
    private void refreshProtectionCache() {
        try {
            Set<String> active = new HashSet<>();
            for (World world : plugin.getServer().getWorlds()) {
                String name = world.getName();
                active.add(name);

                Set<Long> forced = new HashSet<>();
                // This set is rebuilt even when respectForceLoaded is off; isProtected applies
                // that switch when it reads.
                for (Chunk chunk : world.getForceLoadedChunks()) {
                    forced.add(chunkKey(chunk.getX(), chunk.getZ()));
                }
                forceLoadedCache.put(name, forced);

                if (respectPluginTickets) {
                    Set<Long> ticketed = new HashSet<>();
                    for (Collection<Chunk> chunks : world.getPluginChunkTickets().values()) {
                        for (Chunk chunk : chunks) {
                            ticketed.add(chunkKey(chunk.getX(), chunk.getZ()));
                        }
                    }
                    pluginTicketCache.put(name, ticketed);
                } else {
                    // Removing the entry makes hasPluginTicket return false for this world while
                    // ticket respect is off.
                    pluginTicketCache.remove(name);
                }
            }
            // Worlds unloaded since the last refresh lose their cached sets.
            forceLoadedCache.keySet().retainAll(active);
            pluginTicketCache.keySet().retainAll(active);
        } catch (Throwable ex) {
            if (!cacheWarned) {
                cacheWarned = true;
                plugin.getLogger().warning("Could not refresh chunk protection cache: " + ex.getMessage());
            }
        }
    }

    /** True if the chunk is force-loaded or ticketed and that kind of protection is enabled. */
    public boolean isProtected(World world, int cx, int cz) {
        if (world == null) return false;
        // Answers from caches rebuilt every five seconds, so a ticket added or removed since the
        // last rebuild is not yet reflected.
        return (respectForceLoaded && isForceLoaded(world, cx, cz))
                || (respectPluginTickets && hasPluginTicket(world, cx, cz));
    }

    public boolean isForceLoaded(World world, int cx, int cz) {
        if (world == null) return false;
        Set<Long> forced = forceLoadedCache.get(world.getName());
        return forced != null && forced.contains(chunkKey(cx, cz));
    }

    public boolean hasPluginTicket(World world, int cx, int cz) {
        if (world == null) return false;
        Set<Long> ticketed = pluginTicketCache.get(world.getName());
        return ticketed != null && ticketed.contains(chunkKey(cx, cz));
    }

    private static long chunkKey(int x, int z) {
        // Puts x in the high 32 bits and z in the low 32; masking z stops a negative z's sign
        // extension from overwriting x, e.g. x=1, z=-1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** True while new-chunk loads away from any player exceed the configured threshold. */
    public boolean isPregenActive(World world) {
        if (world == null) return false;
        Deque<Long> recent = pregenActivity.get(world.getName());
        if (recent == null) return false;
        // Pruning here lets a burst expire even when no more new chunks load. With threshold 12
        // and a 5000 ms window, 12 qualifying loads in the last five seconds make this true.
        prune(recent, System.currentTimeMillis() - pregenWindowMs);
        return recent.size() >= pregenThreshold;
    }

    public boolean isPauseDuringPregen() {
        return pauseDuringPregen;
    }

    /** Reports install state only; it never hooks pre-generation plugins directly. */
    public List<String> getDetectedPregenPlugins() {
        List<String> found = new ArrayList<>();
        for (String name : KNOWN_PREGEN) {
            // A plugin counts as present when the plugin manager knows it by exactly that name.
            if (plugin.getServer().getPluginManager().getPlugin(name) != null) {
                found.add(name);
            }
        }
        return found;
    }

    public void shutdown() {
        // The handle is cleared after cancelling so a second shutdown skips it; reloadConfig does
        // not restart the tracker.
        if (trackerHandle != null && !trackerHandle.isCancelled()) {
            trackerHandle.cancel();
            trackerHandle = null;
        }
        playerChunks.clear();
        pregenActivity.clear();
        forceLoadedCache.clear();
        pluginTicketCache.clear();
    }

    private static class PlayerPos {
        final String world;
        final int cx;
        final int cz;

        PlayerPos(String world, int cx, int cz) {
            this.world = world;
            this.cx = cx;
            this.cz = cz;
        }
    }
}
