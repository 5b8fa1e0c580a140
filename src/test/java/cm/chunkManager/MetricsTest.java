package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MetricsTest {

    /** The misses count /chunkmetrics shows (one per chunk load). */
    private static long misses(TestServer s) {
        s.clear();
        s.run("chunkmetrics");
        String line = s.messages("console").stream().filter(l -> l.contains("Hits: ")).findFirst()
                .orElseThrow(() -> new AssertionError(s.messages("console")));
        return Long.parseLong(line.substring(line.indexOf("Misses: ") + 8).trim());
    }

    @Test
    void chunkmetricsCountsGrowAndTheExportHoldsThem() {
        try (TestServer s = TestServer.start(Map.of("performance.export-metrics", true, "performance.metrics-interval", 1))) {
            s.run("join Alice");
            s.ticks(2);
            long first = misses(s);
            s.run("walk Alice 150 0"); // crosses 9 chunk borders
            s.ticks(2);
            long second = misses(s);
            assertTrue(first > 0 && second > first, first + " -> " + second);
            s.run("optimizechunks");
            s.ticks(2);
            s.clear();
            s.run("chunkmetrics");
            assertTrue(s.messages("console").contains("  Total Runs: 1"), s.messages("console").toString());

            s.ticks(20);
            YamlConfiguration export = YamlConfiguration.loadConfiguration(new File(s.dataFolder(), "metrics.yml"));
            assertTrue(export.getLong("cache_misses.count") >= second, export.saveToString());
            assertTrue(export.getLong("chunks_loaded.count") >= second, export.saveToString());
            assertTrue(export.getLong("player_movements.count") >= 150 / 16, export.saveToString());
            assertFalse(export.getList("series.loaded_chunks").isEmpty(), export.saveToString());
        }
    }
}
