package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tracks the tick cost of each region using Folia's region scheduler.
 *
 * Each tracked region runs a one-tick timer at its centre chunk and records the
 * gap between runs as an estimate of how long that region's ticks take.
 *
 * The numbers are coarse and only good for spotting a relative hotspot.
 */
public class RegionTickMonitor {

    /** Regions are 32x32 chunks. */
    private static final int REGION_SHIFT = 5;

    /** Forget regions that no player has been near recently. */
    private static final long STALE_NANOS = 10_000_000_000L;

    private final JavaPlugin plugin;
    private final Map<String, RegionStats> stats = new ConcurrentHashMap<>();
    private final Map<String, Scheduler.Handle> heartbeats = new ConcurrentHashMap<>();

    private boolean enabled;

    public RegionTickMonitor(JavaPlugin plugin) {
        this.plugin = plugin;
        // Enabled by default only on Folia.
        this.enabled = Scheduler.isFolia();
    }

    public void setEnabled(boolean enabled) {
        // Stays enabled only if it was requested and the server is Folia.
        this.enabled = enabled && Scheduler.isFolia();
        if (enabled && !Scheduler.isFolia()) {
            plugin.getLogger().fine("Region tick monitor requires Folia, staying idle.");
        }
        // Turning the monitor off cancels every heartbeat and clears all stats.
        if (!enabled) {
            stop();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Discovers regions around online players and drops ones not seen recently. */
    public void tick() {
        if (!enabled || !Scheduler.isFolia()) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (Scheduler.isFolia()) {
                Scheduler.runEntity(plugin, player, () -> trackPlayer(player));
            } else {
                trackPlayer(player);
            }
        }
        long now = System.nanoTime();
        Iterator<Map.Entry<String, RegionStats>> it = stats.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, RegionStats> e = it.next();
            // A region no player has been in for 10 seconds loses both its stats and its heartbeat
            // timer.
            if (now - e.getValue().lastSeenNanos > STALE_NANOS) {
                Scheduler.Handle h = heartbeats.remove(e.getKey());
                if (h != null) {
                    h.cancel();
                }
                it.remove();
            }
        }
    }

    private void trackPlayer(Player player) {
        Location loc = player.getLocation();
        World world = loc.getWorld();
        if (world != null) {
            ensureTracker(world, loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
        }
    }

    private void ensureTracker(World world, int chunkX, int chunkZ) {
        // Shifting by 5 gives 32-chunk regions and floors negative values: chunk -1 is in region
        // -1.
        int rx = chunkX >> REGION_SHIFT;
        int rz = chunkZ >> REGION_SHIFT;
        String key = world.getName() + ";" + rx + ";" + rz;

        RegionStats s = stats.computeIfAbsent(key,
                k -> new RegionStats(world.getName(), rx, rz));
        // Refreshed on every sighting, which keeps the region from going stale.
        s.lastSeenNanos = System.nanoTime();

        // At most one timer per region key. lastTickNanos is set first, so the first beat measures
        // from when the timer was scheduled.
        heartbeats.computeIfAbsent(key, k -> {
            s.lastTickNanos = System.nanoTime();
            // Region origin plus 16 chunks is the centre chunk: rx=1 anchors at chunk 48.
            int anchorX = (rx << REGION_SHIFT) + 16;
            int anchorZ = (rz << REGION_SHIFT) + 16;
            return Scheduler.runAtChunkTimer(plugin, world, anchorX, anchorZ,
                    () -> onHeartbeat(key), 1L, 1L);
        });
    }

    /** Runs on the region thread, so the gap since the last call is a real tick cost. */
    private void onHeartbeat(String key) {
        RegionStats s = stats.get(key);
        if (s == null) {
            return;
        }
        long now = System.nanoTime();
        // A value of 0 means there is no previous beat, so a nominal 50 ms is used, which is one
        // tick at 20 TPS.
        long delta = (s.lastTickNanos == 0) ? 50_000_000L : (now - s.lastTickNanos);
        s.lastTickNanos = now;

        double deltaMs = delta / 1_000_000.0;
        s.mspt = deltaMs;
        // Moving average with a weight of 1/20: an average of 50 and a 70 ms beat give 51.
        s.avgMspt = (s.avgMspt * 19.0 + deltaMs) / 20.0;
        s.samples++;
    }

    public Collection<RegionStats> getAll() {
        return stats.values();
    }

    /**
     * Highest average mspt first.
     */
    public List<RegionStats> getLaggiest(int count) {
        return stats.values().stream()
                .sorted(Comparator.comparingDouble((RegionStats r) -> r.avgMspt).reversed())
                .limit(count)
                .collect(Collectors.toList());
    }

    /** Region stats for a chunk, if that region has been seen yet. */
    public RegionStats getForChunk(World world, int chunkX, int chunkZ) {
        int rx = chunkX >> REGION_SHIFT;
        int rz = chunkZ >> REGION_SHIFT;
        return stats.get(world.getName() + ";" + rx + ";" + rz);
    }

    /**
     * Returns 0 when no region is tracked.
     */
    public double getWorstMspt() {
        double worst = 0;
        for (RegionStats s : stats.values()) {
            if (s.avgMspt > worst) {
                worst = s.avgMspt;
            }
        }
        return worst;
    }

    public int getTrackedCount() {
        return stats.size();
    }

    public void stop() {
        for (Scheduler.Handle h : heartbeats.values()) {
            if (h != null) {
                h.cancel();
            }
        }
        heartbeats.clear();
        stats.clear();
    }

    public static class RegionStats {
        public final String worldName;
        public final int regionX;
        public final int regionZ;

        public volatile double avgMspt;
        public volatile double mspt;
        public volatile long lastTickNanos;
        public volatile long lastSeenNanos;
        public volatile long samples;

        RegionStats(String worldName, int regionX, int regionZ) {
            this.worldName = worldName;
            this.regionX = regionX;
            this.regionZ = regionZ;
            // Starts at the nominal 50 ms, so a new region reads as 20 TPS before any samples
            // arrive.
            this.avgMspt = 50.0;
            this.mspt = 50.0;
            this.lastTickNanos = 0;
            this.lastSeenNanos = System.nanoTime();
            this.samples = 0;
        }

        /**
         * Ticks/second for this region, assuming a server clamped to 20 TPS.
         * Uses the region's smoothed mspt rather than the instantaneous beat, so a
         * single slow tick does not swing the number around.
         */
        public double getTps() {
            if (avgMspt <= 0) {
                return 20.0;
            }
            // Averages under 50 ms report 20 TPS, and an average of 100 ms reports 10.
            return Math.min(20.0, 1000.0 / Math.max(avgMspt, 50.0));
        }
    }
}
