/*
 * Starts a TestServer with the partner plug-ins named after the config map and checks what
 * ChunkManager does with each. It covers hot-chunk markers for dynmap and BlueMap, read back from
 * the server log, spark's TPS and MSPT in chunkstatus and in the dynamic radius, the floodgate
 * radius cut, and Multiverse aliases in the world menus. The bridges' static caches are cleared
 * around every test.
 */
package cm.chunkManager.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.chunkManager.TestServer;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import me.lucko.spark.api.SparkProvider;
import me.lucko.spark.api.statistic.StatisticWindow;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IntegrationTest {

    /** SparkBridge and GeyserBridge cache their partner for the JVM's life; each test server here is a fresh start. */
    @BeforeEach
    @AfterEach
    void forgetCachedPartners() throws ReflectiveOperationException {
        // Primitive boolean fields cannot hold null, so they are reset to false and the others to
        // null; clearing after each test as well keeps a partner found here out of later test
        // classes.
        for (Field f : new Field[]{SparkBridge.class.getDeclaredField("available"), SparkBridge.class.getDeclaredField("initDone"),
                GeyserBridge.class.getDeclaredField("available")}) {
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
    }

    private static void assertLogged(TestServer s, String text) {
        List<String> logs = s.server().logs();
        assertTrue(logs.stream().anyMatch(l -> l.contains(text)), text + " not in " + logs);
    }

    @Test
    void cmmapRefreshPushesHotChunkMarkersToDynmapAndBlueMap() {
        // With top-count 1, only one marker is made, so its id ends in .0; the cost pass every 20
        // ticks has run by the time of the first refresh.
        try (TestServer s = TestServer.start(Map.of("chunk-cost.update-interval", 20, "chunk-cost.chunks-per-pass", 5000,
                "map-overlay.top-count", 1), "dynmap", "BlueMap")) {
            s.run("summon world 100 100 ZOMBIE 10");
            s.ticks(20);
            s.run("cmmap");
            assertTrue(s.messages("console").contains("Hooks active: yes"), s.messages("console").toString());
            s.run("cmmap refresh");
            s.ticks(1);
            // Chunk 6 spans blocks 96 to 112 on each axis (6 × 16 = 96, plus 16), so its four
            // corners trace that square.
            String rect = "corners=(96.0,96.0) (112.0,96.0) (112.0,112.0) (96.0,112.0)";
            String dynmap = "area marker set chunkmanager.hotchunks/chunkmanager.hotchunks.0 \"Cost 20 [6,6]\" world=world " + rect
                    + " fill=#ff0000@0.35 line=#ff0000@0.80 weight=1";
            assertLogged(s, dynmap);
            // This line is MarkerSets.put's log of each marker followed by ExtrudeMarker's text,
            // extruded from y -64 to 0.
            assertLogged(s, "marker chunkmanager.hotchunks/chunkmanager.hotchunks.0 map=world world=world extrude \"Cost 20\" "
                    + rect + " y=-64.0..0.0 fill=#ff0000@0.35 line=#ff0000@0.90 depthTest=false");
            s.run("cmmap refresh");
            // The second refresh first deletes the marker the first one set, logged with the same
            // id, label and shape.
            assertLogged(s, "area marker deleted " + dynmap.substring("area marker set ".length()));
        }
    }

    @Test
    void sparksTpsAndTickTimeShowInChunkstatusAndDriveTheDynamicRadius() {
        try (TestServer s = TestServer.start(Map.of("dynamic-radius.high-tick-threshold", 10.0,
                "dynamic-radius.low-tick-threshold", 5.0), "spark")) {
            s.ticks(10);
            s.run("lag 100");
            s.ticks(10);
            s.clear();
            s.run("chunkstatus");
            double tps = SparkProvider.get().tps().poll(StatisticWindow.TicksPerSecond.SECONDS_10);
            double mspt = SparkProvider.get().mspt().poll(StatisticWindow.MillisPerTick.SECONDS_10).mean();
            assertTrue(tps < 19 && mspt > 40, "spark TPS " + tps + ", MSPT " + mspt);
            DecimalFormat df = new DecimalFormat("#.##");
            // Example: a TPS of 18.456 prints as 18.46 and an MSPT of 45.5 as 45.5, since #.##
            // drops trailing zeros.
            String line = "Server TPS: " + df.format(tps) + "/20.0 (" + df.format(mspt) + "ms tick)";
            assertTrue(s.messages("console").contains(line), s.messages("console").toString());

            // the performance check at tick 200 reads spark's 10 s mean: 10 ticks of 100 ms and 40 of 58 ms are poor (10 to 25 ms)
            s.ticks(199 - 40 - 20);
            s.run("lag 58");
            s.ticks(40);
            s.run("lag 0");
            s.ticks(1);
            // The window ending at tick 200 (10 + 10 + 139 + 40 + 1 ticks) holds 10 ticks of 100
            // ms, 40 of 58 ms and 150 unlagged ones: (1000 + 2320) / 200 gives about 16.6 ms,
            // between 10 and 25, so the radius drops from 3 to 2.
            assertEquals(2, s.plugin().getCurrentRadius());
            s.ticks(200); // no lag in its window: excellent (up to 5 ms), back to chunk-loading-radius
            assertEquals(3, s.plugin().getCurrentRadius());
        }
    }

    @Test
    void floodgatePlayersGetTheBedrockRadiusReduction() {
        // Both players walk the same way, so only Steve's bedrock join sets them apart: 5 minus
        // geyser.radius-reduction 2 gives him 3.
        try (TestServer s = TestServer.start(Map.of("adaptive-loading.enabled", true, "geyser.radius-reduction", 2,
                "chunk-loading-radius", 5), "floodgate")) {
            s.run("join Steve bedrock");
            s.run("join Alex");
            s.run("walk Steve 40 0");
            s.run("walk Alex 40 0");
            assertEquals(3, s.plugin().getPlayerRadius(s.server().player("Steve")));
            assertEquals(5, s.plugin().getPlayerRadius(s.server().player("Alex")));
        }
    }

    @Test
    void multiverseAliasShowsInTheWorldMenus() {
        try (TestServer s = TestServer.start(Map.of(), "Multiverse-Core")) {
            s.run("mv modify set alias Survival world");
            s.run("join Alice op");
            s.run("sudo Alice cm");
            for (int slot : new int[]{12, 30}) {
                s.run("click Alice " + slot);
                s.ticks(1);
            }
            s.clear();
            s.run("look Alice");
            // Slots 12 then 30 reach WorldSettingsMenu, whose first world button, at slot 10, must
            // show the alias rather than the world's name.
            assertTrue(s.messages("console").stream().anyMatch(l -> l.startsWith("  10: ● Survival (GRASS_BLOCK)")),
                    s.messages("console").toString());
            s.run("click Alice 10");
            s.ticks(1);
            s.clear();
            s.run("look Alice");
            assertTrue(s.messages("console").get(1).contains("Survival\" (54 slots)"), s.messages("console").toString());
        }
    }
}
