/*
 * Estimates server TPS from PerformanceMonitor's average tick time and scales workload sizes down
 * linearly as TPS falls from targetTps to minTps.
 */
package cm.chunkManager.components;

import org.bukkit.plugin.java.JavaPlugin;

public class TpsThrottler {

    private final JavaPlugin plugin;
    private final PerformanceMonitor monitor;
    private final double minTps;
    private final double targetTps;

    public TpsThrottler(JavaPlugin plugin, PerformanceMonitor monitor, double minTps, double targetTps) {
        this.plugin = plugin;
        this.monitor = monitor;
        this.minTps = minTps;
        this.targetTps = targetTps;
    }

    public double getCurrentTps() {
        double tickTime = monitor.getAverageTickTime();
        // No tick data yet (zero or negative) counts as a full 20 TPS. Example: 40 ms gives 25,
        // capped at 20.
        if (tickTime <= 0) {
            return 20.0;
        }
        return Math.min(20.0, 1000.0 / tickTime);
    }

    public double getThrottleFactor() {
        double tps = getCurrentTps();
        
        if (tps >= targetTps) {
            return 1.0;
        } else if (tps <= minTps) {
            return 0.1;
        } else {
            double range = targetTps - minTps;
            double offset = tps - minTps;
            // With minTps 15, targetTps 19 and 17 TPS: 0.1 + (2/4) * 0.9 = 0.55.
            return 0.1 + (offset / range) * 0.9;
        }
    }

    public boolean shouldThrottle() {
        return getCurrentTps() < minTps;
    }

    public int throttle(int desired) {
        double factor = getThrottleFactor();
        // Never below 1: desired 5 at factor 0.1 rounds 0.5 up to 1.
        return Math.max(1, (int) Math.round(desired * factor));
    }
}
