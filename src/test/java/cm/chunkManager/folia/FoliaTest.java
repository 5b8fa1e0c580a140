package cm.chunkManager.folia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.chunkManager.TestServer;
import cm.chunkManager.components.RegionTickMonitor;
import cm.chunkManager.gui.SettingsMenu;
import cm.chunkManager.utils.Scheduler;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Runs in the surefire execution "folia": Folia's marker class is on the class path, the stand-in ticks regions separately. */
@Tag("folia")
class FoliaTest {

    @Test
    void runsOnFoliaSchedulersAndRanksRegionsByMspt() {
        try (TestServer s = TestServer.start(Map.of("region-tick-monitor.update-interval", 1))) {
            assertTrue(Scheduler.isFolia());
            // As on Folia the Bukkit scheduler refuses work, so every task of the enabled plug-in went through Folia's
            assertThrows(UnsupportedOperationException.class, () -> Bukkit.getScheduler().runTask(s.plugin(), () -> { }));
            s.server().paced = true; // region tick gaps are real time
            s.server().viewDistance = 2;
            s.run("join Alice op");
            s.run("join Bob");
            s.run("tp Bob 2000 64 2000");
            s.run("lag 150 world 2000 2000");
            s.ticks(60);
            s.clear();
            s.run("cmrtps");
            List<String> out = s.messages("console");
            assertEquals(3, out.size(), out.toString());
            assertEquals("Top 2 regions by MSPT:", out.get(0));
            assertTrue(out.get(1).startsWith(" #1 world r(3,3) ") && out.get(2).startsWith(" #2 world r(0,0) "), out.toString());
            List<RegionTickMonitor.RegionStats> top = s.plugin().getRegionTickMonitor().getLaggiest(2);
            assertTrue(top.get(0).avgMspt > top.get(1).avgMspt + 20, out.toString());

            // getChunkAtAsync, then the ticket is added on the chunk's region
            s.run("sudo Alice cmfreeze add");
            s.ticks(2);
            assertTrue(Bukkit.getWorld("world").getChunkAt(0, 0).getPluginChunkTickets().contains(s.plugin()));
            // A menu click runs on the player's entity scheduler
            s.run("sudo Alice cm");
            s.run("click Alice 12");
            s.ticks(1);
            assertInstanceOf(SettingsMenu.class, Bukkit.getPlayer("Alice").getOpenInventory().getTopInventory().getHolder());
            assertTrue(s.server().logs().stream().noneMatch(l -> l.contains("failed")), s.server().logs().toString());
        }
    }
}
