/*
 * Drives ChunkManager's menus on a TestServer through console commands: sudo Alice cm opens the
 * main menu as her, and click picks a slot in her open view. The menu showing is told by the
 * holder of her top inventory, and its content by item types or by numbers parsed from lore. The
 * tests cover navigation, menus refreshing while open, toggles that must change both the config
 * and the component behind them, and the freeze menu. Each test runs its own server in
 * try-with-resources.
 */
package cm.chunkManager.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.chunkManager.TestServer;
import cm.chunkManager.components.ChunkFreezer;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.WorldCreator;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class GuiTest {

    /**
     * Read again on each call, so after a click it gives the view that click opened.
     */
    private static Inventory top() {
        return Bukkit.getPlayer("Alice").getOpenInventory().getTopInventory();
    }

    private static void click(TestServer s, int slot) {
        s.run("click Alice " + slot);
        s.ticks(1); // menu actions run on the player's next tick
    }

    /** The number after {@code label} in the lore of the open menu's item at {@code slot}. */
    private static double lore(int slot, String label) {
        // Example: the lore line Tick time: 123,45 ms loses its colour codes. The text after the
        // label is cut at the first slash, space or m, leaving 123,45, and the decimal comma
        // becomes a dot, giving 123.45. TPS: 8,1/20.0 gives 8.1 the same way.
        for (String line : top().getItem(slot).getItemMeta().getLore()) {
            String plain = ChatColor.stripColor(line);
            if (plain.startsWith(label)) return Double.parseDouble(plain.substring(label.length()).split("[/ m]")[0].replace(',', '.'));
        }
        throw new AssertionError(label + " not in " + top().getItem(slot).getItemMeta().getLore());
    }

    @Test
    void cmOpensTheMainMenuAndClicksNavigateWithoutMovingItems() {
        try (TestServer s = TestServer.start()) {
            for (int i = 1; i <= 5; i++) Bukkit.createWorld(new WorldCreator("extra" + i)); // 8 worlds
            s.run("join Alice op");
            s.clear();
            // Sent from the console, cm opens nothing and answers with the language file's
            // player-only-gui text, compared without colour codes.
            s.run("cm");
            assertEquals(List.of(ChatColor.stripColor(s.plugin().getLanguageManager().getMessage("player-only-gui"))),
                    s.messages("console"));

            s.run("sudo Alice cm");
            assertInstanceOf(MainMenu.class, top().getHolder());
            click(s, 4);   // header: no action
            click(s, 0);   // border pane
            assertEquals(Material.NETHER_STAR, top().getItem(4).getType());
            assertEquals(Material.BLACK_STAINED_GLASS_PANE, top().getItem(0).getType());
            s.clear();
            // A cursor line in look's report would mean one of the clicks picked an item up.
            s.run("look Alice");
            assertTrue(s.messages("console").stream().noneMatch(l -> l.contains("cursor:")), s.messages("console").toString());

            click(s, 12);
            assertInstanceOf(SettingsMenu.class, top().getHolder());
            click(s, 30);
            assertInstanceOf(WorldSettingsMenu.class, top().getHolder());
            assertEquals(Material.BLACK_STAINED_GLASS_PANE, top().getItem(18).getType()); // rows of seven inside the border
            // World buttons start at slot 10, so slots 10 to 16 take seven worlds and the eighth,
            // extra5, lands at 19, after the border pane at 18.
            assertTrue(top().getItem(19).getItemMeta().getDisplayName().endsWith("extra5"), top().getItem(19).toString());
            click(s, 45);
            click(s, 38);
            assertInstanceOf(FeaturesMenu.class, top().getHolder());
            click(s, 45);
            assertInstanceOf(SettingsMenu.class, top().getHolder());
            // Slot 53 closes the menu, so the holder of the open view is no longer a Menu.
            click(s, 53);
            assertFalse(top().getHolder() instanceof Menu);

            s.run("sudo Alice cm");
            click(s, 16);  // Analyzer
            assertInstanceOf(AnalyzerMenu.class, top().getHolder());
            s.clear();
            click(s, 29);  // world_nether, where no chunk is loaded
            s.ticks(2);
            assertTrue(s.messages("Alice").stream().anyMatch(l -> l.contains("No chunks loaded")), s.messages("Alice").toString());
        }
    }

    @Test
    void liveMenusAreRebuiltWhileOpen() {
        try (TestServer s = TestServer.start()) {
            s.run("join Alice op");
            s.run("sudo Alice cm");
            click(s, 10);
            assertInstanceOf(StatsMenu.class, top().getHolder());
            assertNull(top().getItem(31));
            s.plugin().setMaintenanceMode(true);
            // Waiting one tick past gui.update-interval ensures a refresh of the open menu has run
            // since maintenance mode was set, so slot 31, empty before, now shows the barrier.
            s.ticks(s.plugin().getConfig().getInt("gui.update-interval") + 1);
            assertEquals(Material.BARRIER, top().getItem(31).getType());

            s.run("lag 600"); // four slow ticks: over 100 ms a tick on average
            s.ticks(4);
            s.run("lag 0");
            click(s, 45);
            click(s, 10);
            assertTrue(lore(20, "Tick time: ") > 100);
            // The TPS shown must equal 1000 divided by the tick time shown, within 0.01: for
            // example, 150 ms must pair with 6.67.
            assertEquals(1000 / lore(20, "Tick time: "), lore(20, "TPS: "), 0.01);
            click(s, 45);
            click(s, 29);
            assertInstanceOf(DiagnosticsMenu.class, top().getHolder());
            assertEquals(1000 / lore(10, "MSPT: "), lore(10, "TPS: "), 0.1);
        }
    }

    @Test
    void togglesInSettingsAndFeaturesChangeTheSetting() {
        try (TestServer s = TestServer.start(Map.of("chunk-cost.enabled", false, "chunk-cost.update-interval", 20,
                "chunk-cost.chunks-per-pass", 5000))) {
            s.run("join Alice op");
            s.run("sudo Alice cm");
            click(s, 12);
            boolean dynamic = s.plugin().getConfig().getBoolean("dynamic-radius.enabled");
            click(s, 22);
            assertEquals(!dynamic, s.plugin().getConfig().getBoolean("dynamic-radius.enabled"));
            assertEquals(!dynamic, s.plugin().getConfigManager().isDynamicRadiusEnabled());

            click(s, 38);
            boolean limiter = s.plugin().getEntityLimiter().isEnabled();
            click(s, 20);
            assertEquals(!limiter, s.plugin().getEntityLimiter().isEnabled());
            assertEquals(!limiter, s.plugin().getConfig().getBoolean("entity-limiter.enabled"));
            click(s, 20);
            assertEquals(limiter, s.plugin().getEntityLimiter().isEnabled());

            // chunk tickets and chunk cost tracking, off at start-up, act as soon as they are switched on
            click(s, 24);
            click(s, 32);
            // Block 100 lies in chunk 6 on both axes, since 100 / 16 rounds down to 6.
            s.run("summon world 100 100 ZOMBIE 7"); // chunk 6, 6
            s.ticks(20);
            s.run("tp Alice 3000 64 3000");
            s.ticks(2);
            s.clear();
            s.run("cmtop");
            s.run("chunks world");
            List<String> out = s.messages("console");
            assertTrue(out.get(1).startsWith("#1 world [6, 6] cost 14 "), out.toString());
            assertTrue(out.get(out.size() - 1).contains(" 9 with plug-in tickets)"), out.toString());
            click(s, 24); // tickets off again: a teleport adds none
            s.run("tp Alice -3000 64 -3000");
            s.ticks(2);
            s.clear();
            s.run("chunks world");
            assertTrue(s.messages("console").get(0).contains(" 9 with plug-in tickets)"), s.messages("console").toString());
        }
    }

    @Test
    void freezeMenuFreezesListsAndUnfreezes() {
        try (TestServer s = TestServer.start()) {
            s.run("join Alice op");
            // Block 40, -20 is chunk 2, -2: 40 / 16 floors to 2, and -20 / 16, which is -1.25,
            // floors to -2.
            s.run("tp Alice 40 70 -20");
            s.run("sudo Alice cm");
            click(s, 22);
            assertInstanceOf(FreezeMenu.class, top().getHolder());
            ChunkFreezer freezer = s.plugin().getChunkFreezer();

            // Slot 48 freezes Alice's own chunk, which then shows as ice at slot 10; clicking it
            // there unfreezes it.
            click(s, 48);
            assertTrue(freezer.isFrozen("world", 2, -2));
            assertEquals(Material.ICE, top().getItem(10).getType());
            click(s, 10);
            assertFalse(freezer.isFrozen("world", 2, -2));

            // Chunks frozen through ChunkFreezer directly, not from the menu, are cleared by slot
            // 50 as well.
            freezer.freeze("world", 5, 5);
            freezer.freeze("world", 6, 6);
            click(s, 50);
            assertTrue(freezer.getFrozenChunks().isEmpty());
        }
    }
}
