package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.chunkManager.api.ChunkManagerAPI;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.events.ChunkEventManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class LifecycleTest {

    private static boolean logged(TestServer s, String text) {
        return s.server().logs().stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void enablesEveryCommandAndSavesItsStateOnDisable() {
        try (TestServer s = TestServer.start(Map.of("pre-generation.tps-threshold", 1.0))) {
            assertTrue(logged(s, "ChunkManager v1.0.0 enabled") && logged(s, "Loaded 2 languages")
                    && logged(s, "Advanced features: ENABLED"), s.server().logs().toString());
            Set<String> commands = s.plugin().getDescription().getCommands().keySet();
            assertEquals(18, commands.size());
            for (String c : commands) {
                s.clear();
                s.run(c);
                s.ticks(6);
                List<String> got = s.messages("console");
                assertFalse(got.isEmpty() || got.contains("Unknown command. Type \"/help\" for help.")
                        || got.get(0).contains("internal error"), c + " -> " + got);
            }

            s.run("join Alice op");
            s.run("sudo Alice cmfreeze add");
            s.run("sudo Alice cmpregen start world_nether 20");
            s.ticks(3);
            File heat = new File(s.dataFolder(), "heatmap.yml");
            assertFalse(heat.exists());
            s.restart();
            assertTrue(logged(s, "ChunkManager disabled"));
            assertTrue(YamlConfiguration.loadConfiguration(heat).getInt("meta.count") > 0);
            assertEquals(List.of("world;0;0"), YamlConfiguration.loadConfiguration(new File(s.dataFolder(), "frozen.yml")).getStringList("frozen"));
            YamlConfiguration pregen = YamlConfiguration.loadConfiguration(new File(s.dataFolder(), "pregen.yml"));
            assertTrue(pregen.getInt("index") > 3, pregen.saveToString()); // more than the first save
            assertTrue(logged(s, "Loaded 1 frozen chunks"));
            assertTrue(logged(s, "Interrupted pre-generation found for world world_nether (" + pregen.getInt("generated") + "/1681). "
                    + "Use /cmpregen resume to continue."), s.server().logs().toString());
            assertFalse(logged(s, "SEVERE") || logged(s, "generated an exception"), s.server().logs().toString());
        }
    }

    public static class ChunkEvents implements Listener {
        final List<ChunkEventManager.ChunkEvent> got = new ArrayList<>();

        @EventHandler
        public void onLoad(ChunkEventManager.ChunkLoadEvent e) { got.add(e); }

        @EventHandler
        public void onUnload(ChunkEventManager.ChunkUnloadEvent e) { got.add(e); }
    }

    @Test
    void anotherPluginCallsTheApiAndHearsTheChunkEvents() {
        try (TestServer s = TestServer.start(Map.of("smart-unloading.cold-threshold", 1000.0,
                "smart-unloading.min-chunk-age", 0, "preloaded-chunks.pause-unload-during-pregen", false))) {
            s.server().unloadDelay = Integer.MAX_VALUE;
            ChunkManagerAPI api = (ChunkManagerAPI) Bukkit.getPluginManager().getPlugin("ChunkManager");
            ChunkEvents events = new ChunkEvents();
            Bukkit.getPluginManager().registerEvents(events, s.plugin());
            World w = Bukkit.getWorld("world");
            s.run("join Alice op");
            Player alice = Bukkit.getPlayer("Alice");
            assertEquals(w.getLoadedChunks().length, events.got.size());
            assertTrue(events.got.stream().allMatch(e -> e instanceof ChunkEventManager.ChunkLoadEvent && e.getChunk().isLoaded()));

            assertEquals(w.getLoadedChunks().length, api.getLoadedChunksCount());
            CompletableFuture<PerformanceMonitor.WorldStatistics> stats = api.getWorldStatistics(w);
            s.ticks(1);
            assertEquals(1, stats.getNow(null).totalPlayers);
            assertEquals(3, api.getCurrentRadius());
            api.setMaintenanceMode(true);
            assertTrue(api.isMaintenanceMode() && api.getCurrentRadius() == 2);
            api.setPlayerRadius(alice, 6);
            assertEquals(6, api.getPlayerRadius(alice));

            s.run("tp Alice 5000 64 5000");
            events.got.clear();
            api.forceChunkOptimization();
            s.ticks(2);
            List<Chunk> unloaded = events.got.stream().filter(e -> e instanceof ChunkEventManager.ChunkUnloadEvent)
                    .map(ChunkEventManager.ChunkEvent::getChunk).toList();
            assertFalse(unloaded.isEmpty());
            assertTrue(unloaded.stream().noneMatch(Chunk::isLoaded), unloaded.toString());

            assertFalse(api.isWorldBlacklisted(w));
            s.plugin().getConfig().set("world-blacklist", List.of("world"));
            s.plugin().saveConfig();
            api.reloadConfiguration();
            assertTrue(api.isWorldBlacklisted(w));
        }
    }
}
