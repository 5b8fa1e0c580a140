package cm.chunkManager.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import cm.chunkManager.TestServer;

class AdminCommandsTest {

    private static int loaded(String world) {
        return Bukkit.getWorld(world).getLoadedChunks().length;
    }

    private static List<String> optimize(TestServer s) {
        s.clear();
        s.run("optimizechunks");
        s.ticks(3);
        return s.messages("console");
    }

    private static void edit(TestServer s, String file, Consumer<YamlConfiguration> change) throws IOException {
        File f = new File(s.dataFolder(), file);
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        change.accept(yml);
        yml.save(f);
    }

    /** The number after {@code prefix} in the first line starting with it ("1,5" or "1.5"). */
    private static double number(List<String> lines, String prefix) {
        String l = lines.stream().filter(x -> x.startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError(lines));
        return Double.parseDouble(l.substring(prefix.length()).replace(" MB", "").replace(',', '.'));
    }

    @Test
    void chunkreloadAppliesEditedConfigWorldsAndLanguageFiles() throws IOException {
        try (TestServer s = TestServer.start()) {
            s.run("join Alice");
            s.run("quit Alice");
            assertTrue(optimize(s).contains("Unloaded chunks: 0"), s.messages("console").toString()); // fresh chunks are not cold yet

            edit(s, "config.yml", c -> {
                c.set("smart-unloading.cold-threshold", 500);
                c.set("smart-unloading.min-chunk-age", 0);
                c.set("preloaded-chunks.pause-unload-during-pregen", false);
            });
            edit(s, "worlds.yml", c -> c.set("worlds.world.max-chunks-per-tick", 2));
            edit(s, "lang/en.yml", c -> c.set("config-reloaded", "Reloaded from disk"));
            s.clear();
            s.run("chunkreload");
            assertEquals(List.of("Reloaded from disk"), s.messages("console"));
            assertTrue(optimize(s).contains("Unloaded chunks: 2"), s.messages("console").toString());
        }
    }

    @Test
    void optimizechunksUnloadsColdChunksAwayFromPlayersOnly() throws InterruptedException {
        Map<String, Object> cold = Map.of("smart-unloading.cold-threshold", 500, "smart-unloading.min-chunk-age", 0,
                "preloaded-chunks.pause-unload-during-pregen", false);
        try (TestServer s = TestServer.start(cold)) {
            s.server().viewDistance = 2;
            s.run("join Alice");
            s.server().viewDistance = 0; // the server itself now holds only Alice's chunk
            s.ticks(20);
            int before = loaded("world");
            assertTrue(optimize(s).contains("Unloaded chunks: 0"), s.messages("console").toString()); // all within safety-radius
            assertEquals(before, loaded("world"));

            s.run("quit Alice");
            Thread.sleep(5); // older than min-chunk-age
            List<String> out = optimize(s);
            assertTrue(out.contains("--- Optimization Results ---"), out.toString());
            assertTrue(out.contains("Unloaded chunks: 5"), out.toString()); // capped by the world's max-chunks-per-tick
            assertEquals(before - 5, loaded("world"));
        }
    }

    @Test
    void chunkgcReportsBeforeAfterFreedAndTheApiGcHasACooldown() {
        try (TestServer s = TestServer.start()) {
            s.run("chunkgc");
            s.ticks(25);
            List<String> out = s.messages("console");
            assertTrue(out.contains("--- Memory Cleanup Results ---"), out.toString());
            double before = number(out, "Memory before: "), after = number(out, "Memory after: ");
            assertTrue(before > 0 && after > 0, out.toString());
            assertEquals(Math.max(0, before - after), number(out, "Freed: "), 0.02);

            s.plugin().forceGarbageCollection();
            s.plugin().forceGarbageCollection(); // within memory.gc-min-interval: refused
            assertEquals(1, s.server().logs().stream().filter(l -> l.contains("Garbage collection requested")).count());
        }
    }

    @Test
    void chunksummaryCountsEachWorldAndNamesBlacklistedOnes() {
        try (TestServer s = TestServer.start(Map.of("world-blacklist", List.of("world_the_end")))) {
            s.run("join Alice");
            s.run("summon world 40 40 cow 3");
            s.run("setblock world 1 70 1 chest");
            s.clear();
            s.run("chunksummary");
            s.ticks(3);
            List<String> out = s.messages("console");
            int w = out.indexOf("World: world"), n = out.indexOf("World: world_nether");
            assertTrue(w >= 0 && n > w, out.toString());
            assertEquals(List.of("Loaded chunks: " + loaded("world"), "Active chunks: 2", "Entities: 4", "Tile entities: 1",
                    "Players: 1"), out.subList(w + 1, w + 6)); // 3 cows and Alice; the chest
            assertEquals(List.of("Loaded chunks: 0", "Active chunks: 0"), out.subList(n + 1, n + 3));
            assertTrue(out.contains("World 'world_the_end' is blacklisted"), out.toString());
            assertFalse(out.contains("World: world_the_end"), out.toString());
        }
    }

    @Test
    void maintenanceDropsTheRadiusAndBackAndSavesTheAutoToggle() {
        try (TestServer s = TestServer.start(Map.of("maintenance.radius", 1))) {
            s.run("join Alice op");
            s.clear();
            s.run("sudo Alice maintenance on");
            s.run("sudo Alice maintenance off");
            s.run("sudo Alice maintenance auto"); // a manual "off" had overridden automatic maintenance
            s.run("sudo Alice maintenance auto");
            s.run("sudo Alice maintenance sometimes");
            assertEquals(List.of("Maintenance mode enabled. Chunk radius: 1", "Maintenance mode disabled. Chunk radius: 3",
                    "Automatic maintenance enabled.", "Automatic maintenance disabled.",
                    "Usage: /maintenance <on|off|auto|status>"), s.messages("Alice"));

            s.restart();
            s.clear();
            s.run("sudo Alice maintenance status");
            assertEquals(List.of("--- Maintenance Status ---", "Maintenance mode: DISABLED (radius 3)",
                    "Automatic maintenance: DISABLED", "---------------------------"), s.messages("Alice"));
        }
    }
}
