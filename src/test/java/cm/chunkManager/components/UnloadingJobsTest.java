package cm.chunkManager.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.chunkManager.TestServer;

import java.io.File;
import java.io.IOException;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Background jobs that unload chunks: the smart unloader's timer, scheduled optimisation and the pre-generation guard. */
class UnloadingJobsTest {

    /** Chunks turn cold (heat 0) at the first heat decay pass, once a millisecond old; the server never unloads on its own. */
    private static TestServer coldServer(Map<String, Object> extra) {
        // A mutable copy lets entries from extra override these defaults; Map.of alone cannot be
        // added to.
        Map<String, Object> config = new HashMap<>(Map.of("smart-unloading.min-chunk-age", 0,
                "smart-unloading.heat-decay-rate", 0.0, "smart-unloading.heat-decay-interval", 1000));
        config.putAll(extra);
        TestServer s = TestServer.start(config);
        s.server().unloadDelay = Integer.MAX_VALUE;
        s.server().viewDistance = 0;
        return s;
    }

    /** Loads n chunks in a row from chunk (cx, 20) by placing a block in each, as a player far away would. */
    private static void load(TestServer s, String world, int cx, int n) {
        // Block z 320 is in chunk 20, and block x (cx + i) × 16 is the first column of chunk cx +
        // i.
        for (int i = 0; i < n; i++) s.run("setblock " + world + " " + ((cx + i) * 16) + " 70 320 STONE");
    }

    private static long loaded(World w, int cx, int n) {
        return IntStream.range(cx, cx + n).filter(x -> w.isChunkLoaded(x, 20)).count();
    }

    @Test
    void smartUnloadingUnloadsColdChunksAwayFromPlayersAndSavesTheHeatMap() throws IOException {
        try (TestServer s = coldServer(Map.of())) {
            World w = s.server().getWorld("world"), nether = s.server().getWorld("world_nether");
            s.run("join Alice op");
            s.run("setblock world 20 70 20 STONE"); // chunk 1, 1: next to Alice
            load(s, "world", 10, 3);
            load(s, "world_nether", 10, 3);
            File worlds = new File(s.dataFolder(), "worlds.yml");
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(worlds);
            // This per-world override is read back by chunkreload, so the nether chunks must stay
            // while world's go.
            yml.set("worlds.world_nether.smart-unloading", false);
            yml.save(worlds);
            s.run("chunkreload");
            s.ticks(200); // the smart unloader's first run
            assertEquals(0, loaded(w, 10, 3));
            // The chunks next to Alice stay loaded even though they are cold.
            assertTrue(w.isChunkLoaded(1, 1) && w.isChunkLoaded(0, 0));
            assertEquals(3, loaded(nether, 10, 3));

            s.run("sudo Alice cm");
            s.run("click Alice 12"); // Settings
            s.ticks(1);
            s.run("click Alice 24"); // smart unloading: off
            load(s, "world", 20, 3);
            s.ticks(200);
            // While smart unloading is off, cold chunks stay loaded over a full run.
            assertEquals(3, loaded(w, 20, 3));
            s.run("click Alice 24"); // back on
            s.ticks(200);
            assertEquals(0, loaded(w, 20, 3));

            load(s, "world", 30, 20);
            s.restart(() -> IntStream.range(30, 50).forEach(x -> w.unloadChunk(x, 20, true))); // saves heatmap.yml; the chunks go meanwhile
            YamlConfiguration heat = YamlConfiguration.loadConfiguration(new File(s.dataFolder(), "heatmap.yml"));
            List<String> keys = heat.getConfigurationSection("chunks").getKeys(false).stream()
                    .map(k -> heat.getString("chunks." + k + ".key")).toList();
            // Keys have the form world;x;z. Chunks still loaded at the save are in the file;
            // chunks unloaded by earlier runs are not.
            assertTrue(keys.containsAll(List.of("world;1;1", "world_nether;10;20")), keys.toString());
            assertFalse(keys.contains("world;10;20") || keys.contains("world;20;20"), keys.toString());
            load(s, "world", 40, 3); // the 20 entries read back for unloaded chunks take none of the budget (5 a run)
            s.ticks(200);
            assertEquals(0, loaded(w, 40, 3));
        }
    }

    @Test
    void scheduledOptimizationUnloadsUpToTheAggressiveTargetAndLogsIt() throws IOException {
        String now = LocalTime.now().withSecond(0).withNano(0).toString(); // HH:mm
        // Both this minute and the next are listed, so the once-a-minute check meets one of them
        // even if the minute changes while the server starts.
        try (TestServer s = coldServer(Map.of("smart-unloading.enabled", false, "scheduled-optimization.enabled", true,
                "scheduled-optimization.aggressive-target", 10,
                "scheduled-optimization.times", List.of(now, LocalTime.parse(now).plusMinutes(1).toString())))) {
            File worlds = new File(s.dataFolder(), "worlds.yml");
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(worlds);
            yml.set("worlds.world.max-chunks-per-tick", 20); // the world's own cap (5 a run) no longer decides
            yml.save(worlds);
            s.run("chunkreload");
            load(s, "world", 10, 11);
            s.ticks(1201); // the schedule is checked once a minute
            // Eleven cold chunks minus the aggressive target of 10 leaves 1.
            assertEquals(1, loaded(s.server().getWorld("world"), 10, 11));
            String logged = "Scheduled optimization complete: unloaded 10 chunks";
            assertTrue(s.server().logs().stream().anyMatch(l -> l.endsWith(logged)));
        }
    }

    @Test
    void pregenerationElsewherePausesSmartUnloadingInThatWorldAndForceLoadedChunksStay() throws InterruptedException {
        // A one-second window for detecting that chunks are being generated.
        try (TestServer s = coldServer(Map.of("preloaded-chunks.pregen-detect-seconds", 1))) {
            World w = s.server().getWorld("world"), nether = s.server().getWorld("world_nether");
            s.run("forceload world 5 20");
            load(s, "world", 30, 3);
            load(s, "world_nether", 10, 1);
            s.ticks(199); // all cold by now
            for (int x = 10; x < 22; x++) w.getChunkAt(x, 20); // another plug-in generates 12 new chunks, away from players
            s.ticks(1); // the smart unloader's first run
            // The new chunks pause unloading in world, so the three cold ones stay. The nether,
            // which saw no generation, is unloaded.
            assertEquals(3, loaded(w, 30, 3));
            assertFalse(nether.isChunkLoaded(10, 20));

            Thread.sleep(1100); // the generation is over (1 s window)
            s.ticks(200);
            // 3 + 12 = 15 chunks were loaded, so any fewer shows that unloading resumed once the
            // window passed.
            assertTrue(loaded(w, 30, 3) + loaded(w, 10, 12) < 15);
            // The force-loaded chunk stays through every run.
            assertTrue(w.isChunkLoaded(5, 20));
        }
    }
}
