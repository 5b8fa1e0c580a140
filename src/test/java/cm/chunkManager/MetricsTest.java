package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MetricsTest {

    private static YamlConfiguration exported(TestServer s) {
        s.ticks(20); // one export interval
        return YamlConfiguration.loadConfiguration(new File(s.dataFolder(), "metrics.yml"));
    }

    @Test
    void chunkmetricsReportsTheServerAndTheExportCountsLoadsAndMoves() {
        try (TestServer s = TestServer.start(Map.of("performance.export-metrics", true, "performance.metrics-interval", 1))) {
            s.run("join Alice");
            long first = exported(s).getLong("cache_misses.count");
            s.run("walk Alice 150 0"); // crosses 9 chunk borders
            YamlConfiguration export = exported(s);
            long second = export.getLong("cache_misses.count");
            assertTrue(first > 0 && second > first, first + " -> " + second);
            assertTrue(export.getLong("chunks_loaded.count") >= second, export.saveToString());
            assertTrue(export.getLong("player_movements.count") >= 150 / 16, export.saveToString());
            assertFalse(export.getList("series.loaded_chunks").isEmpty(), export.saveToString());

            s.clear();
            s.run("chunkmetrics");
            List<String> lines = s.messages("console");
            assertTrue(lines.containsAll(List.of("  TPS: 20/20.0", "  Tracked Players: 1"))
                    && lines.stream().anyMatch(l -> l.startsWith("  Memory: ")), lines.toString());
        }
    }
}
