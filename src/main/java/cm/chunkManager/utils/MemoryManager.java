/*
 * Tracks JVM heap pressure, switches a low-memory mode on and off, and rate-limits
 * garbage-collection requests. The constructor reads the GC interval and both thresholds from the
 * plugin config, then looks up the old-gen pool once. checkMemoryStatus compares old-gen usage
 * after the last collection, or whole-heap usage if no such pool was found, against those
 * thresholds and sets the volatile lowMemoryMode flag that isLowMemoryMode reads.
 * forceGarbageCollection and getMillisUntilGcAllowed share the lastGCTime timestamp.
 */
package cm.chunkManager.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class MemoryManager {
    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * Starting at 0 makes the first elapsed time equal the whole wall clock, so the interval check
     * never blocks the first request.
     */
    private final AtomicLong lastGCTime = new AtomicLong(0);
    private final long minGCInterval;
    private volatile boolean lowMemoryMode = false;
    // Tenured (old-gen) heap pool — found once, reused by every memory check.
    private volatile MemoryPoolMXBean tenured;
    
    private final double lowMemoryThreshold;
    private final double criticalMemoryThreshold;
    
    public MemoryManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // Defaults are 30000 ms between GC requests and fractional thresholds (0.85, 0.95),
        // compared against usage in the range 0 to 1, not against percentages.
        this.minGCInterval = plugin.getConfig().getLong("memory.gc-min-interval", 30000);
        this.lowMemoryThreshold = plugin.getConfig().getDouble("memory.low-threshold", 0.85);
        this.criticalMemoryThreshold = plugin.getConfig().getDouble("memory.critical-threshold", 0.95);

        findTenuredPool();
    }

    /**
     * Locates the old-gen heap pool once; on collectors without one the lookup is simply
     * empty and {@link #getCollectedUsagePercentage()} falls back to overall heap usage.
     */
    private void findTenuredPool() {
        try {
            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                // A pool is skipped unless it is a heap pool that supports collection usage and
                // reports a non-null collection usage, because getCollectedUsagePercentage reads
                // exactly that value.
                if (pool.getType() != MemoryType.HEAP || !pool.isCollectionUsageThresholdSupported()
                        || pool.getCollectionUsage() == null) continue;
                String name = pool.getName().toLowerCase(Locale.ROOT);
                // The name is lowercased first, and the first heap pool whose name contains "old"
                // or "tenured" is kept.
                if (name.contains("old") || name.contains("tenured")) {
                    tenured = pool;
                    return;
                }
            }
        } catch (Exception ignored) {
            tenured = null;
        }
    }

    /**
     * Old-gen usage after the last collection, or overall heap usage where no such pool exists.
     */
    public double getCollectedUsagePercentage() {
        MemoryPoolMXBean pool = tenured;
        if (pool != null) {
            try {
                MemoryUsage usage = pool.getCollectionUsage();
                // The max > 0 guard avoids dividing by an undefined (-1) or zero max and falls
                // back instead. For example, 600 MB used of a 1000 MB max gives 0.6.
                if (usage != null && usage.getMax() > 0) return (double) usage.getUsed() / usage.getMax();
            } catch (Exception ignored) {}
        }
        return getMemoryUsagePercentage();
    }

    /**
     * Whether the JVM is currently in low-memory mode.
     */
    public boolean isLowMemoryMode() { return lowMemoryMode; }

    public void checkMemoryStatus() {
        double usagePercentage = getCollectedUsagePercentage();

        // Hysteresis: above critical, the flag is always set but the warning is logged only on
        // entry. Between the two thresholds, the mode is entered once. It is left only below a
        // fixed 0.7, so a reading of 0.9 followed by 0.8 stays in low-memory mode.
        if (usagePercentage > criticalMemoryThreshold) {
            if (!lowMemoryMode) {
                logger.warning("Critical memory usage detected: " + String.format("%.2f%%", usagePercentage * 100));
            }
            lowMemoryMode = true;
        } else if (usagePercentage > lowMemoryThreshold) {
            if (!lowMemoryMode) {
                logger.info("Entering low memory mode: " + String.format("%.2f%%", usagePercentage * 100));
                lowMemoryMode = true;
            }
        } else if (lowMemoryMode && usagePercentage < 0.7) {
            logger.info("Exiting low memory mode: " + String.format("%.2f%%", usagePercentage * 100));
            lowMemoryMode = false;
        }
    }
    
    public double getMemoryUsagePercentage() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        // Used memory is divided by maxMemory, the heap limit, not by the currently committed
        // total. For example, 512 MB used of a 2048 MB max gives 0.25.
        return (double) usedMemory / maxMemory;
    }
    
    /**
     * Requests a GC if the minimum interval has passed. Returns {@code true} when a GC was
     * actually requested.
     */
    public boolean forceGarbageCollection() {
        long currentTime = System.currentTimeMillis();
        long lastGC = lastGCTime.get();

        // With the default 30000 ms interval, a call 10000 ms after the last accepted request
        // returns false without touching the timestamp.
        if (currentTime - lastGC < minGCInterval) {
            return false;
        }

        // Only the winner of the CAS performs a GC.
        if (!lastGCTime.compareAndSet(lastGC, currentTime)) {
            return false;
        }

        System.gc();
        logger.info("Garbage collection requested");
        return true;
    }

    /** Milliseconds until the next GC can be requested (0 before the first one). */
    public long getMillisUntilGcAllowed() {
        // With an interval of 30000 ms and the last request 12000 ms ago, this returns 18000; once
        // the interval has passed, the result is clamped to 0.
        return Math.max(0, minGCInterval - (System.currentTimeMillis() - lastGCTime.get()));
    }

    /**
     * Memory statistics DTO.
     */
    public static class MemoryStats {
        public final double usedMB;
        public final double totalMB;
        public final double maxMB;
        public final double freeMB;
        public final double usagePercentage;
        
        public MemoryStats(double usedMB, double totalMB, double maxMB, double freeMB, double usagePercentage) {
            this.usedMB = usedMB;
            this.totalMB = totalMB;
            this.maxMB = maxMB;
            this.freeMB = freeMB;
            this.usagePercentage = usagePercentage;
        }
    }
    
    public MemoryStats getMemoryStats() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        
        // Byte counts are divided by 1024 * 1024 to give megabytes, and the usage is scaled to 0
        // to 100 here, unlike the 0 to 1 fraction that getMemoryUsagePercentage returns.
        return new MemoryStats(
            usedMemory / (1024.0 * 1024.0),
            totalMemory / (1024.0 * 1024.0),
            maxMemory / (1024.0 * 1024.0),
            freeMemory / (1024.0 * 1024.0),
            getMemoryUsagePercentage() * 100
        );
    }
    
    /**
     * No-op, called during the plugin shutdown sequence.
     */
    public void cleanup() {}
}
