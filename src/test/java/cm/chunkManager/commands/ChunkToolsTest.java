/*
 * Drives the chunk tool commands cmfreeze, cmviz, cmpregen, cmtop, cmrtps, cmmap and cminspect
 * through a TestServer harness, comparing the exact lines each sender receives with expected text.
 * Each test starts its own server with config overrides, then advances ticks, joins and quits
 * players, restarts the plug-in, and checks world state: loaded chunks, plug-in chunk tickets,
 * generated chunks and files in the data folder. The reply helper clears recorded messages before
 * each command, so every check sees only that command's output. The dust and generated helpers
 * turn particle output and chunk generation into counts that can be compared.
 */
package cm.chunkManager.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.chunkManager.TestServer;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ChunkToolsTest {

    /** Lines the sender got from one command. */
    private static List<String> reply(TestServer s, String line, String who) {
        // Without this clear, messages left over from earlier commands or ticks would end up in
        // the returned list.
        s.clear();
        s.run(line);
        return s.messages(who);
    }

    @Test
    void cmfreezeHoldsTheChunkAcrossRestartsAndSmartUnloadLeavesIt() throws InterruptedException {
        // Zero min-chunk-age and no unload pause during pre-generation let optimizechunks below
        // unload the neighbours that Alice's join loaded.
        try (TestServer s = TestServer.start(Map.of("smart-unloading.cold-threshold", 1000.0,
                "smart-unloading.min-chunk-age", 0, "preloaded-chunks.pause-unload-during-pregen", false))) {
            s.server().unloadDelay = Integer.MAX_VALUE; // only ChunkManager unloads here
            // View distance 1 means Alice's join loads a 3x3 block of chunks around spawn, which
            // gives the unloader eight neighbours of chunk [0, 0] to remove.
            s.server().viewDistance = 1;
            World w = Bukkit.getWorld("world");
            s.run("join Alice op");
            // The console is refused because add freezes the chunk the sender stands in.
            assertEquals(List.of("Only players can use this command."), reply(s, "cmfreeze add", "console"));
            // Any subcommand outside add, remove, list and clear, such as thaw, gets the usage
            // line.
            assertEquals(List.of("Usage: /cmfreeze <add|remove|list|clear>"), reply(s, "cmfreeze thaw", "console"));
            // Alice joins at spawn, inside chunk [0, 0]. A second add is answered as a duplicate
            // and does not fail.
            assertEquals(List.of("Chunk [0, 0] in world frozen."), reply(s, "sudo Alice cmfreeze add", "Alice"));
            assertEquals(List.of("Chunk [0, 0] in world is already frozen."), reply(s, "sudo Alice cmfreeze add", "Alice"));
            // Once Alice has left, the freeze ticket is the only thing still holding [0, 0].
            s.run("quit Alice");
            s.ticks(2);
            assertTrue(w.getChunkAt(0, 0).getPluginChunkTickets().contains(s.plugin()));
            Thread.sleep(5); // older than min-chunk-age
            // Several passes run so the unloader can clear every cold neighbour. Afterwards the
            // frozen chunk is the only chunk still loaded.
            for (int i = 0; i < 5; i++) s.run("optimizechunks");
            s.ticks(2);
            assertEquals(List.of(w.getChunkAt(0, 0)), List.of(w.getLoadedChunks()));

            // The ticket is back after the restart, which shows that the frozen list outlives a
            // disable and enable.
            s.restart();
            s.ticks(2);
            assertTrue(w.getChunkAt(0, 0).getPluginChunkTickets().contains(s.plugin()));
            assertEquals(List.of("Frozen chunks (1):", "  world [0, 0]"), reply(s, "cmfreeze list", "console"));
            // list and clear need no position, so the console may use them.
            assertEquals(List.of("Unfroze 1 chunks."), reply(s, "cmfreeze clear", "console"));
            s.ticks(2);
            assertTrue(w.getChunkAt(0, 0).getPluginChunkTickets().isEmpty());
            assertEquals(List.of("No frozen chunks."), reply(s, "cmfreeze list", "console"));
            // clear also empties the frozen list stored in frozen.yml.
            assertTrue(YamlConfiguration.loadConfiguration(new File(s.dataFolder(), "frozen.yml")).getStringList("frozen").isEmpty());
            s.run("join Alice op");
            // remove on a chunk that is not frozen reports that fact and does not fail.
            assertEquals(List.of("Chunk [0, 0] in world is not frozen."), reply(s, "sudo Alice cmfreeze remove", "Alice"));
        }
    }

    /** Dust particles Alice received since the last look, by colour "r,g,b". */
    private static Map<String, Integer> dust(TestServer s) {
        // look prints what Alice has received. orElseThrow fails the test if there is no particles
        // line at all.
        String line = reply(s, "look Alice", "console").stream().filter(l -> l.startsWith("Alice got particles: "))
                .findFirst().orElseThrow();
        // A TreeMap keeps the colours sorted, so the map printed in assertion messages is the same
        // on every run.
        Map<String, Integer> out = new TreeMap<>();
        // A match such as "DUST 0,255,255 x108" stores 108 under "0,255,255". A repeated colour
        // overwrites the earlier count.
        for (Matcher m = Pattern.compile("DUST (\\d+,\\d+,\\d+) x(\\d+)").matcher(line); m.find(); )
            out.put(m.group(1), Integer.parseInt(m.group(2)));
        return out;
    }

    @Test
    void cmvizTogglesColouredBordersOfTheNineChunksAround() {
        try (TestServer s = TestServer.start()) {
            s.run("join Alice op");
            assertEquals(List.of("Only players can use this command."), reply(s, "cmviz", "console"));
            s.run("sudo Alice cmfreeze add");
            assertEquals(List.of("Chunk visualizer enabled."), reply(s, "sudo Alice cmviz", "Alice"));
            // This first read throws away the particles sent before the render measured below.
            dust(s);
            s.ticks(10); // one render
            Map<String, Integer> got = dust(s);
            // 24 white particles for each of the nine chunks gives 216.
            assertEquals(9 * 24, got.remove("255,255,255"), got.toString()); // corner pillars
            assertEquals(108, got.remove("0,255,255"), got.toString());      // the frozen chunk's border
            // Each of the other eight chunks accounts for 108 particles, 864 in all, whatever
            // colours they use.
            assertEquals(8 * 108, got.values().stream().mapToInt(Integer::intValue).sum(), got.toString());

            assertEquals(List.of("Chunk visualizer disabled."), reply(s, "sudo Alice cmviz", "Alice"));
            s.ticks(20);
            // Twenty ticks cover two of the ten-tick renders, and nothing arrives.
            assertTrue(dust(s).isEmpty());
        }
    }

    /** Generated world_nether chunks whose distance (in chunks) from 0,0 is between {@code from} and {@code to}. */
    private static int generated(int from, int to) {
        // A chunk counts when its Chebyshev distance max(|x|, |z|) lies in [from, to].
        // generated(0, 0) checks only the centre, and generated(1, 1) checks the 8 chunks of the
        // first ring.
        World n = Bukkit.getWorld("world_nether");
        int count = 0;
        for (int x = -to; x <= to; x++)
            for (int z = -to; z <= to; z++)
                if (Math.max(Math.abs(x), Math.abs(z)) >= from && n.isChunkGenerated(x, z)) count++;
        return count;
    }

    @Test
    void cmpregenGeneratesASpiralShowsProgressAndResumesAfterARestart() {
        // back-to-back ticks: a slow first tick must not make the run back off
        try (TestServer s = TestServer.start(Map.of("pre-generation.tps-threshold", 1.0))) {
            s.run("join Alice op");
            // Before anything starts, the checks run in this order: unknown world, unparsable
            // radius, radius outside 1..500, a console start, and status while idle.
            assertEquals(List.of("World not found: nowhere"), reply(s, "sudo Alice cmpregen start nowhere 5", "Alice"));
            assertEquals(List.of("Invalid radius: ten"), reply(s, "sudo Alice cmpregen start ten", "Alice"));
            assertEquals(List.of("The radius must be between 1 and 500."), reply(s, "sudo Alice cmpregen start world 501", "Alice"));
            assertEquals(List.of("Only players can start a pre-generation."), reply(s, "cmpregen start world_nether 4", "console"));
            assertEquals(List.of("No pre-generation is running."), reply(s, "cmpregen status", "console"));

            // Radius 4 covers a (2·4+1)² = 81 chunk square.
            assertEquals(List.of("Pre-generating 81 chunks in world_nether."), reply(s, "sudo Alice cmpregen start world_nether 4", "Alice"));
            s.ticks(4); // 3 chunks a tick, centre first
            // Four ticks at 3 chunks each fill the centre and the whole first ring (1 + 8 = 9),
            // while rings 3 and 4 stay untouched.
            assertTrue(generated(0, 0) == 1 && generated(1, 1) == 8 && generated(3, 4) == 0, generated(0, 4) + " generated");
            // 3/81 is 3.7 %, and the action bar shows it as 3%.
            assertTrue(s.messages("Alice").contains("[action bar] Pre-gen world_nether: 3% (3/81)"), s.messages("Alice").toString());
            String status = reply(s, "cmpregen status", "console").get(1);
            Matcher m = Pattern.compile("Pre-gen world_nether: \\d+% \\((\\d+)/81\\)").matcher(status);
            assertTrue(m.matches() && Integer.parseInt(m.group(1)) >= 9, status);

            s.restart(); // progress saved on disable
            // On disable the count that status reported is saved as index in pregen.yml, and
            // resume picks up from that count.
            assertEquals(m.group(1), YamlConfiguration.loadConfiguration(new File(s.dataFolder(), "pregen.yml")).getString("index"));
            assertTrue(reply(s, "sudo Alice cmpregen resume", "Alice").get(0).startsWith("Pre-generation resumed in world_nether: " + m.group(1) + "/81"));
            s.ticks(30);
            assertTrue(s.messages("Alice").contains("Pre-generation of world_nether complete: 81 chunks generated."), s.messages("Alice").toString());
            assertTrue(generated(0, 4) >= 81 - 3, generated(0, 4) + " generated"); // loads pending at the restart are lost
            // The save file is deleted on completion, so a later resume finds nothing.
            assertFalse(new File(s.dataFolder(), "pregen.yml").exists());
            assertEquals(List.of("No saved pre-generation to resume."), reply(s, "cmpregen resume", "console"));

            // Radius 9 gives 19² = 361 chunks.
            s.run("sudo Alice cmpregen start world_the_end 9");
            s.ticks(2);
            s.clear();
            s.run("cmpregen stop");
            // A stop from the console is reported to Alice, who started the run.
            assertTrue(s.messages("Alice").get(0).matches("Pre-generation stopped at \\d+/361 chunks\\."), s.messages("Alice").toString());
        }
    }

    @Test
    void cmtopRanksCostlyChunksAsTextAndAsATeleportingMenu() {
        try (TestServer s = TestServer.start(Map.of("chunk-cost.update-interval", 20))) {
            s.server().viewDistance = 2;
            s.run("join Alice op");
            // Block 40 lies in chunk 40 >> 4 = 2. The chest at 41, 41 falls in the same chunk.
            s.run("summon world 40 40 zombie 5"); // chunk 2, 2
            s.run("setblock world 41 64 41 chest");
            assertEquals(List.of("No chunk cost data yet."), reply(s, "cmtop", "console"));
            s.ticks(20);
            List<String> text = reply(s, "cmtop", "console");
            assertTrue(text.get(0).matches("Top \\d+ costliest chunks:"), text.toString());
            // The expected figures fit 2 per entity plus 5 per tile entity: 5·2 + 1·5 = 15, and
            // Alice alone gives 1·2 = 2.
            assertEquals("#1 world [2, 2] cost 15 entities 5 tiles 1", text.get(1));
            assertEquals("#2 world [0, 0] cost 2 entities 1 tiles 0", text.get(2)); // Alice herself

            s.run("sudo Alice cmtop");
            // The top-ranked chunk fills menu slot 10.
            assertTrue(reply(s, "look Alice", "console").contains("  10: #1 world (REDSTONE_BLOCK) |  | Location: [2, 2] | Cost: 15 "
                    + "| Entities: 5 | Tile entities: 1 |  | Click to teleport"), s.messages("console").toString());
            // Clicking that slot teleports Alice. The tick lets the teleport complete before her
            // position is read.
            s.run("click Alice 10");
            s.ticks(1);
            Location at = Bukkit.getPlayer("Alice").getLocation();
            assertEquals(List.of(40.0, 100.0, 40.0), List.of(at.getX(), at.getY(), at.getZ()));
        }
    }

    @Test
    void cmrtpsSaysTheMonitorIsDisabledOffFolia() {
        try (TestServer s = TestServer.start()) {
            assertEquals(List.of("Region tick monitor is disabled."), reply(s, "cmrtps", "console"));
        }
    }

    @Test
    void cmmapShowsAndSwitchesTheOverlayState() {
        try (TestServer s = TestServer.start()) {
            // With no argument, cmmap prints its current state and then the usage line.
            assertEquals(List.of("Map overlay: ON", "Hooks active: no", "Usage: /cmmap <refresh|on|off>"), reply(s, "cmmap", "console"));
            assertEquals(List.of("Map overlay disabled."), reply(s, "cmmap off", "console"));
            assertEquals("Map overlay: OFF", reply(s, "cmmap", "console").get(0));
            assertEquals(List.of("Map overlay enabled."), reply(s, "cmmap on", "console"));
            assertEquals("Map overlay: ON", reply(s, "cmmap", "console").get(0));
            assertEquals(List.of("Map overlay refreshed."), reply(s, "cmmap refresh", "console"));
            // An unknown subcommand gets only the usage line.
            assertEquals(List.of("Usage: /cmmap <refresh|on|off>"), reply(s, "cmmap markers", "console"));
        }
    }

    @Test
    void cminspectNamesWhatKeepsTheChunkLoaded() {
        try (TestServer s = TestServer.start(Map.of("pre-generation.chunks-per-tick", 20, "pre-generation.tps-threshold", 1.0))) {
            s.server().viewDistance = 1; // the 9 chunks loaded at the join stay below the pre-gen threshold
            s.run("join Alice op");
            assertEquals(List.of("Only players can use this command."), reply(s, "cminspect", "console"));
            assertEquals(List.of("--- Chunk inspection ---", "Chunk [0, 0] in world", "- Players nearby: Alice"),
                    reply(s, "sudo Alice cminspect", "Alice"));

            s.run("sudo Alice cmfreeze add");
            // Each step from here on adds one reason line to the inspection: freeze, ticket,
            // force-load, pre-generation.
            s.run("forceload world 0 0");
            s.ticks(20); // the guard reads tickets and force-loads once a second
            // Radius 8 is 289 chunks, mostly far from Alice. At 20 a tick, 8 ticks keep the run
            // going while inspection happens.
            s.run("sudo Alice cmpregen start world 8"); // new chunks away from players
            s.ticks(8);
            assertEquals(List.of("--- Chunk inspection ---", "Chunk [0, 0] in world", "- Frozen (/cmfreeze)", "- Held by a chunk ticket",
                    "- Pre-generation running in this world", "- Force-loaded", "- Players nearby: Alice"),
                    reply(s, "sudo Alice cminspect", "Alice"));
        }
    }
}
