package cm.chunkManager.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.chunkManager.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.stream.IntStream;

import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** Background jobs that load chunks: preload around moving players, reload queue, teleport, portal and predictive prefetch. */
class LoadingJobsTest {

    /** Teleports the player to block (x, 8), walks him one chunk east and returns how far ahead the farthest loaded chunk is. */
    private static int reach(TestServer s, String name, int x) {
        s.run("tp " + name + " " + x + " 64 8");
        s.run("walk " + name + " " + (x + 16) + " 8");
        s.ticks(2);
        World w = s.server().getWorld("world");
        // Block z 8 is in chunk row 0. The search looks at most 10 chunks east of the player's new
        // chunk and returns 0 when none is loaded.
        int cx = (x + 16) >> 4, k = 10;
        while (k > 0 && !w.isChunkLoaded(cx + k, 0)) k--;
        return k;
    }

    // In every test the server itself loads only view distance 1 around players.

    @Test
    void movingPlayersGetTheirRadiusPreloaded() {
        try (TestServer s = TestServer.start(Map.of("chunk-loading-radius", 4, "permission-radius.enabled", true,
                "permission-radius.tiers.vip", 6, "adaptive-loading.enabled", true, "memory.low-threshold", -1.0,
                "advanced-features.enabled", false, "teleport-preload.enabled", false))) {
            s.server().viewDistance = 1;
            s.run("join Alice");
            s.run("join Bob");
            // The radius of 4 comes from the config; view distance alone would give 1.
            assertEquals(4, reach(s, "Alice", 1000));
            s.server().player("Bob").permissions.put("chunkmanager.radius.vip", true);
            // The vip permission tier raises Bob's radius to 6.
            assertEquals(6, reach(s, "Bob", 2000));
            s.run("ping Alice 200"); // read at his next border crossing, used from the one after
            s.run("walk Alice 1040 8");
            // With Alice's 200 ms ping the adaptive radius falls to 2.
            assertEquals(2, reach(s, "Alice", 3000));
            s.ticks(400); // the memory check (any use is over the -1 threshold): low memory mode, radius 4 - 1 for all
            assertEquals(3, reach(s, "Bob", 4000));
        }
    }

    @Test
    void keptChunksThatUnloadAreQueuedAndReloadedAtTheTickRate() {
        try (TestServer s = TestServer.start(Map.of("chunk-loading-radius", 4, "max-chunks-to-load", 2,
                "tps-throttle.min-tps", 20.0, "tps-throttle.target-tps", 20.0))) {
            s.server().viewDistance = 1;
            World w = s.server().getWorld("world");
            // Column x = 5 runs from z = -4 to 4, 9 chunks, which is the eastern edge of radius 4
            // around chunk 1, 0.
            IntSupplier column = () -> (int) IntStream.rangeClosed(-4, 4).filter(z -> w.isChunkLoaded(5, z)).count();
            s.run("join Alice");
            s.run("walk Alice 24 8"); // into chunk 1: column x=5 (radius 4) is preloaded and kept loaded
            s.ticks(2);
            assertEquals(9, column.getAsInt());

            s.server().unloadDelay = 1; // the server unloads what nobody sees at every 20th tick
            // Runs to the next multiple of 20, when the server's unload pass takes the column.
            s.ticks((int) (20 - s.server().currentTick() % 20)); // the column (view distance 1) unloads
            s.clear();
            s.run("chunkstatus");
            assertTrue(s.messages("console").contains("Chunks in queue: 9"), s.messages("console").toString());
            w.getChunkAt(5, 4).unload(); // loaded and unloaded again while queued: now only cached, not reloaded
            List<Integer> counts = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                s.ticks(1);
                counts.add(column.getAsInt());
            }
            // Two chunks a tick from the second tick on. The count stops at 8 because chunk 5, 4
            // left the queue.
            assertEquals(List.of(0, 2, 4, 6, 8, 8), counts);

            s.ticks((int) (18 - s.server().currentTick() % 20));
            s.run("lag 1200"); // one slow tick before the next unload: average tick 60 ms, TPS under 20 throttles to 1 a tick
            s.ticks(1);
            s.run("lag 0");
            s.ticks(1);
            assertEquals(0, column.getAsInt());
            s.ticks(2);
            // At one chunk a tick, the column is still empty right after the slow tick and holds
            // one chunk two ticks later.
            assertEquals(1, column.getAsInt());
        }
    }

    @Test
    void teleportPrefetchesTheDestinationAndTicketsHoldItsCentre() {
        try (TestServer s = TestServer.start(Map.of("chunk-tickets.enabled", true, "teleport-preload.radius", 5))) {
            s.server().viewDistance = 1;
            s.server().unloadDelay = 1;
            World w = s.server().getWorld("world");
            s.run("join Alice");
            s.run("tp Alice 808 64 808"); // chunk 50, 50
            s.ticks(2);
            // Radius 5 around chunk 50, 50 reaches 55, 55 and 45, 50 but not 56, 50.
            assertTrue(w.isChunkLoaded(55, 55) && w.isChunkLoaded(45, 50));
            assertFalse(w.isChunkLoaded(56, 50));

            s.run("tp Alice 8 64 8");
            // After Alice leaves, the tickets hold the 3 × 3 square around 50, 50, while the
            // unload delay of 1 clears the rest of the prefetch.
            s.ticks(40);
            assertTrue(w.isChunkLoaded(51, 51));
            assertFalse(w.isChunkLoaded(52, 52));
            s.clear();
            s.run("chunks world");
            // Those 9 ticketed chunks are the 3 × 3 square around chunk 50, 50.
            assertTrue(s.messages("console").get(0).contains("9 with plug-in tickets"), s.messages("console").toString());
        }
    }

    @Test
    void netherPortalPrefetchesAroundXAndZOverEight() {
        try (TestServer s = TestServer.start()) {
            s.server().viewDistance = 1;
            World nether = s.server().getWorld("world_nether");
            s.run("join Alice");
            s.run("tp Alice 808 64 -408");
            s.run("portal Alice nether"); // to 101, -51: chunk 6, -4; portal-preload.radius 4
            s.ticks(2);
            // Radius 4 around chunk 6, -4 reaches 10, -4, then 2, -8 and 6, 0, but not 11, -4.
            assertTrue(nether.isChunkLoaded(10, -4) && nether.isChunkLoaded(2, -8) && nether.isChunkLoaded(6, 0));
            assertFalse(nether.isChunkLoaded(11, -4));
        }
    }

    @Test
    void playersMovingOneWayGetTheChunksAheadPrefetched() {
        try (TestServer s = TestServer.start(Map.of("chunk-loading-radius", 1))) {
            s.server().viewDistance = 1;
            World w = s.server().getWorld("world");
            s.run("join Alice");
            s.run("walk Alice 100 0.5"); // straight east from spawn: six border crossings, 16 blocks apart
            s.ticks(2);
            assertTrue(w.isChunkLoaded(14, 0) && w.isChunkLoaded(29, 0), "from the 5th crossing on, 5 points 80 blocks apart");
            assertFalse(w.isChunkLoaded(12, 0));
            s.clear();
            s.run("chunkmetrics");
            List<String> lines = s.messages("console");
            // The 5th and 6th crossings prefetch 5 points each, giving 10 in all. A straight walk
            // gives full confidence.
            assertTrue(lines.containsAll(List.of("  Total Prefetched: 10", "  Tracked Players: 1", "  Avg Confidence: 100%")),
                    lines.toString());
        }
    }
}
