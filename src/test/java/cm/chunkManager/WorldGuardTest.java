package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.chunkManager.hooks.WgBridge;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class WorldGuardTest {

    @Test
    void whitelistedRegionsAreLoadedByTheScanAndNeverSmartUnloaded() throws Exception {
        Field cached = WgBridge.class.getDeclaredField("available"); // cached for the JVM; this is a fresh start
        cached.setAccessible(true);
        cached.set(null, null);
        try (TestServer s = TestServer.start(Map.of("worldguard.keep-regions-loaded", true,
                "worldguard.region-whitelist", List.of("FARM"), "worldguard.scan-interval", 60,
                "smart-unloading.cold-threshold", 10.0, "smart-unloading.min-chunk-age", 0,
                "preloaded-chunks.pause-unload-during-pregen", false), "WorldGuard")) {
            s.server().unloadDelay = Integer.MAX_VALUE; // only ChunkManager unloads here
            World w = Bukkit.getWorld("world");
            s.run("rg define Farm world -1590 -1585 -1610 -1600"); // chunks x -101..-100, z -100
            s.run("rg define mine world 3200 3200 3215 3215");    // chunk 200,200, not whitelisted
            assertTrue(s.messages("console").contains("A new region has been made named 'farm'."), s.messages("console").toString());
            w.getChunkAt(200, 200);
            assertFalse(w.isChunkLoaded(-100, -100));

            s.ticks(205); // the first scan runs at tick 200
            assertTrue(w.isChunkLoaded(-101, -100) && w.isChunkLoaded(-100, -100));
            assertFalse(w.isChunkLoaded(-99, -100) || w.isChunkLoaded(-100, -101) || w.isChunkLoaded(-102, -100));

            s.run("optimizechunks");
            s.ticks(2);
            assertTrue(w.isChunkLoaded(-101, -100) && w.isChunkLoaded(-100, -100));
            assertFalse(w.isChunkLoaded(200, 200));
            assertEquals(2, w.getLoadedChunks().length, List.of(w.getLoadedChunks()).toString());
        }
    }
}
