package cm.chunkManager.folia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.chunkManager.TestServer;
import cm.chunkManager.components.RegionTickMonitor;
import cm.chunkManager.gui.SettingsMenu;
import cm.chunkManager.hooks.WgBridge;
import cm.chunkManager.utils.Scheduler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Runs in the surefire execution "folia": Folia's marker class is on the class path, the stand-in ticks regions separately. */
@Tag("folia")
class FoliaTest {

    /** Scheduler and WgBridge keep their lookups for the JVM, as a server runs once in it: each test is a fresh start. */
    @BeforeEach
    void forgetTheLastServer() throws Exception {
        // Null makes the next server look each value up again. A renamed field fails here with
        // NoSuchFieldException, so stale state cannot silently carry over into the next test.
        for (Field cached : List.of(WgBridge.class.getDeclaredField("available"), Scheduler.class.getDeclaredField("globalScheduler"),
                Scheduler.class.getDeclaredField("asyncScheduler"), Scheduler.class.getDeclaredField("regionScheduler"))) {
            cached.setAccessible(true);
            cached.set(null, null);
        }
    }

    @Test
    void runsOnFoliaSchedulersAndRanksRegionsByMspt() {
        try (TestServer s = TestServer.start(Map.of("region-tick-monitor.update-interval", 1))) {
            assertTrue(Scheduler.isFolia());
            // As on Folia the Bukkit scheduler refuses work, so every task of the enabled plug-in went through Folia's
            assertThrows(UnsupportedOperationException.class, () -> Bukkit.getScheduler().runTask(s.plugin(), () -> { }));
            s.server().paced = true; // region tick gaps are real time
            // Keeps each player's loaded area small, so the two players stay in the two regions
            // the ranking below expects.
            s.server().viewDistance = 2;
            s.run("join Alice op");
            s.run("join Bob");
            // Block 2000 is chunk 125, which the output names r(3,3). Alice stays near spawn in
            // r(0,0).
            s.run("tp Bob 2000 64 2000");
            // Only Bob's region is slowed, so it must rank first.
            s.run("lag 150 world 2000 2000");
            s.ticks(60);
            s.clear();
            s.run("cmrtps");
            List<String> out = s.messages("console");
            // The header plus one line per region. A third region would add a line.
            assertEquals(3, out.size(), out.toString());
            assertEquals("Top 2 regions by MSPT:", out.get(0));
            assertTrue(out.get(1).startsWith(" #1 world r(3,3) ") && out.get(2).startsWith(" #2 world r(0,0) "), out.toString());
            List<RegionTickMonitor.RegionStats> top = s.plugin().getRegionTickMonitor().getLaggiest(2);
            // The lagged region must average at least 20 ms more than the idle one, not merely
            // rank above it.
            assertTrue(top.get(0).avgMspt > top.get(1).avgMspt + 20, out.toString());

            // getChunkAtAsync, then the ticket is added on the chunk's region
            s.run("sudo Alice cmfreeze add");
            // One tick for the async chunk load, one for the ticket task on the chunk's region.
            s.ticks(2);
            assertTrue(Bukkit.getWorld("world").getChunkAt(0, 0).getPluginChunkTickets().contains(s.plugin()));
            // A menu click runs on the player's entity scheduler
            s.run("sudo Alice cm");
            s.run("click Alice 12");
            s.ticks(1);
            assertInstanceOf(SettingsMenu.class, Bukkit.getPlayer("Alice").getOpenInventory().getTopInventory().getHolder());
            // Any task that Folia rejected or that threw would leave a "failed" line in the log.
            assertTrue(s.server().logs().stream().noneMatch(l -> l.contains("failed")), s.server().logs().toString());
        }
    }

    @Test
    void smartUnloadingOnRegionThreadsLeavesWorldGuardRegionsLoaded() throws InterruptedException {
        // Min age 0 and no pause during pregen leave the WorldGuard whitelist as the only thing
        // keeping chunk -100,-100 loaded. The region id "Farm" still matches the whitelist entry
        // "FARM".
        try (TestServer s = TestServer.start(Map.of("worldguard.region-whitelist", List.of("FARM"),
                "smart-unloading.cold-threshold", 10.0, "smart-unloading.min-chunk-age", 0,
                "preloaded-chunks.pause-unload-during-pregen", false), "WorldGuard")) {
            s.server().unloadDelay = Integer.MAX_VALUE; // only ChunkManager unloads here
            World w = Bukkit.getWorld("world");
            s.run("rg define Farm world -1590 -1585 -1610 -1600"); // chunks x -101..-100, z -100
            w.getChunkAt(-100, -100);
            // Far from any player and any region, so it is cold and must be unloaded.
            w.getChunkAt(200, 200);
            Thread.sleep(5); // older than min-chunk-age
            s.run("optimizechunks"); // the global region picks the cold chunks, their regions unload them
            s.ticks(3);
            assertTrue(w.isChunkLoaded(-100, -100));
            assertFalse(w.isChunkLoaded(200, 200));
        }
    }
}
