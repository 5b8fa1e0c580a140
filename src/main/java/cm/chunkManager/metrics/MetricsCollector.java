/*
 * Accumulates per-name counters and bounded time series under the object's lock, and can write a
 * snapshot of both to metrics.yml from a repeating async scheduler task. getCurrentMetrics copies
 * everything into fresh maps while holding the lock, so the export thread serialises that copy
 * rather than the live structures. shutdown cancels the task that startExporting began.
 */
package cm.chunkManager.metrics;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Counts named metrics and keeps short time series; optionally exports them to metrics.yml.
 */
public class MetricsCollector {

    /**
     * Each series keeps at most 120 points; adding the 121st drops the oldest.
     */
    private static final int MAX_POINTS = 120;

    private final ChunkManager plugin;
    private final Map<String, long[]> metrics = new TreeMap<>(); // name -> {count, total, last}
    private final Map<String, Deque<double[]>> series = new TreeMap<>(); // name -> {time ms, value}
    private Scheduler.Handle exportTask;

    public MetricsCollector(ChunkManager plugin) {
        this.plugin = plugin;
    }

    public synchronized void recordMetric(String name, long value) {
        long[] m = metrics.computeIfAbsent(name, k -> new long[3]);
        m[0]++;
        m[1] += value;
        m[2] = value;
    }

    public synchronized void recordTimeSeriesPoint(String name, double value) {
        Deque<double[]> points = series.computeIfAbsent(name, k -> new ArrayDeque<>());
        points.addLast(new double[] {System.currentTimeMillis(), value});
        if (points.size() > MAX_POINTS)
            points.removeFirst();
    }

    /** Snapshot: per metric a map count/total/last/average; "series" maps each series to its points. */
    public synchronized Map<String, Object> getCurrentMetrics() {
        Map<String, Object> out = new LinkedHashMap<>();
        metrics.forEach((name, m) -> {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("count", m[0]);
            v.put("total", m[1]);
            v.put("last", m[2]);
            // Average is total over count, e.g. values 3 and 4 give 3.5; recordMetric always
            // raises the count, so a stored name has a count of at least 1.
            v.put("average", m[0] == 0 ? 0.0 : (double) m[1] / m[0]);
            out.put(name, v);
        });
        Map<String, Object> s = new LinkedHashMap<>();
        series.forEach((name, points) -> {
            var list = new ArrayList<Map<String, Object>>();
            for (double[] p : points) {
                Map<String, Object> point = new LinkedHashMap<>();
                // The time was held as a double in the deque and is cast back to whole
                // milliseconds here.
                point.put("time", (long) p[0]);
                point.put("value", p[1]);
                list.add(point);
            }
            s.put(name, list);
        });
        out.put("series", s);
        return out;
    }

    public void startExporting(boolean export, int intervalSeconds) {
        if (!export)
            return;
        // Seconds become ticks at 20 per second, with a floor of one second, e.g. 30 gives 600
        // ticks for both the first delay and the period.
        long period = Math.max(1, intervalSeconds) * 20L;
        exportTask = Scheduler.runAsyncTimer(plugin, this::export, period, period);
    }

    private void export() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("exported", System.currentTimeMillis());
        // Each top-level key is set as a path, so a metric name containing dots is written as
        // nested sections.
        getCurrentMetrics().forEach(yaml::set);
        try {
            yaml.save(new File(plugin.getDataFolder(), "metrics.yml"));
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to export metrics: " + e.getMessage());
        }
    }

    public void shutdown() {
        if (exportTask != null)
            exportTask.cancel();
        exportTask = null;
    }
}
