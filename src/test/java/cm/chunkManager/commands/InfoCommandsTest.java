/*
 * Exercises the informational commands chunkanalyze and chunkregions, together with tab
 * completion, on a TestServer. Each test matches console or player output lines against exact
 * text. chunkanalyze prints a world report asynchronously, so the first test ticks at a real
 * server's pace until three RULE separators appear, then reads values at fixed offsets from each
 * world's header. The tab completion test checks that admins get the plug-in's arguments while
 * other players get only the server's default suggestions.
 */
package cm.chunkManager.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import cm.chunkManager.TestServer;

class InfoCommandsTest {

    /**
     * Three of these separators in the console mark the asynchronous report as finished.
     */
    private static final String RULE = "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━";

    @Test
    void chunkanalyzeReportsWorldsAndOneChunkAndRefusesUnknownWorlds() {
        try (TestServer s = TestServer.start()) {
            s.run("setblock world 1 70 1 chest");
            s.run("summon world 8 8 zombie 2");
            s.clear();
            s.server().awaitAsync = false; // its async task waits on main-thread work: ticks at a real server's pace
            s.server().paced = true;
            s.run("chunkanalyze");
            // The five-second deadline stops the loop if the report never completes. The
            // assertions that follow then fail instead of hanging.
            long end = System.currentTimeMillis() + 5000;
            while (s.messages("console").stream().filter(RULE::equals).count() < 3 && System.currentTimeMillis() < end) s.ticks(1);
            List<String> out = s.messages("console");
            // The headers anchor the report. The chunk, feature and entity lines sit 2, 6 and 7
            // lines below each header.
            int w = out.indexOf("  WORLD"), n = out.indexOf("  WORLD_NETHER");
            assertTrue(w >= 0 && n > w, out.toString());
            assertEquals("  Chunks      1  |  Memory  0 MB", out.get(w + 2));
            assertEquals(List.of("  Features    Struct: 1 | Redstone: 0 | Farms: 0", "  Entities    Mobs: 2 (2/chunk)  |  Tiles: 1"),
                    out.subList(w + 6, w + 8)); // the chest; 2 zombies
            // Nothing is loaded in the nether, so its section stops at this line.
            assertEquals("  No chunks loaded", out.get(n + 2));

            // Back to synchronous async tasks, where three ticks are enough for the single-chunk
            // report.
            s.server().awaitAsync = true;
            s.server().paced = false;
            s.clear();
            s.run("chunkanalyze world");
            s.ticks(3);
            out = s.messages("console");
            // The console has no position, so the report for a named world analyses chunk [0, 0].
            assertTrue(out.contains("  Chunk Analysis [0, 0]"), out.toString());
            assertTrue(out.contains("    Structures: Yes  Redstone: No  Farms: No"), out.toString());
            assertTrue(out.contains("    Mobs: 2  Passive: 0  Items: 0  Tiles: 1"), out.toString());

            s.run("join Alice op"); // the outer end is void: every column is empty down to its lowest height, 0
            // Block 1000 lies in chunk 1000 >> 4 = 62, the chunk a player's report covers.
            s.run("tp Alice 1000 64 1000 world_the_end");
            s.clear();
            s.run("sudo Alice chunkanalyze world_the_end");
            s.ticks(3);
            assertTrue(s.messages("Alice").contains("  Chunk Analysis [62, 62]"), s.messages("Alice").toString());

            s.clear();
            s.run("chunkanalyze nowhere");
            // An unknown world gets this single line and no report.
            assertEquals(List.of("World not found: nowhere"), s.messages("console"));
        }
    }

    @Test
    void chunkregionsCountsTheRegionsPlayersMovedThrough() {
        try (TestServer s = TestServer.start()) {
            s.server().viewDistance = 2;
            s.run("join Alice");
            s.run("walk Alice 140 0"); // chunks 0..8: regions 0 and 1 of 8x8 chunks
            s.run("walk Alice 0 0"); // back through region 0, now of high activity: its chunks are preloaded
            s.ticks(2);
            assertTrue(Bukkit.getWorld("world").isChunkLoaded(7, 7));
            s.clear();
            s.run("chunkregions");
            List<String> out = s.messages("console");
            int w = out.indexOf("world:"), n = out.indexOf("world_nether:");
            assertTrue(w >= 0 && n > w, out.toString());
            // Alice moved through two regions, and only region 0 is counted as active and high
            // activity after her return.
            assertEquals(List.of("  Total Regions: 2", "  Active Regions: 1", "  Optimized Regions: 1", "  High Activity: 1"),
                    out.subList(w + 1, w + 5));
            // Nobody entered the nether, so it has no regions.
            assertEquals("  Total Regions: 0", out.get(n + 1));
        }
    }

    @Test
    void tabCompletionOffersArgumentsToAdminsOnly() {
        try (TestServer s = TestServer.start()) {
            s.run("join Alice op");
            s.run("join Bob");
            var alice = s.server().player("Alice");
            List<String> worlds = List.of("world", "world_nether", "world_the_end");
            assertEquals(List.of("on", "off", "auto", "status"), s.server().tabComplete(alice, "maintenance "));
            assertEquals(List.of("en", "es"), s.server().tabComplete(alice, "chunklang "));
            // The console, as an admin, is offered the world names.
            assertEquals(worlds, s.server().tabComplete(Bukkit.getConsoleSender(), "chunkanalyze "));
            assertEquals(List.of("add", "remove", "list", "clear"), s.server().tabComplete(alice, "cmfreeze "));
            assertEquals(List.of("start", "stop", "status", "resume"), s.server().tabComplete(alice, "cmpregen "));
            // World names come first, then the preset radii.
            assertEquals(List.of("world", "world_nether", "world_the_end", "5", "10", "25", "50"),
                    s.server().tabComplete(alice, "cmpregen start "));
            // nothing from the plug-in: only the server's default, the online players' names
            assertEquals(Set.of("Alice", "Bob"), Set.copyOf(s.server().tabComplete(alice, "cmpregen stop ")));
            assertEquals(Set.of("Alice", "Bob"), Set.copyOf(s.server().tabComplete(s.server().player("Bob"), "maintenance ")));
        }
    }
}
