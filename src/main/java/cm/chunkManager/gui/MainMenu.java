/*
 * Builds the 36-slot main hub inventory. It holds a header, buttons that each open another menu
 * through the GuiManager, a visualizer toggle, a pre-generation status tile and a close button.
 * Every item is placed through Menu.setItem, which pairs a slot with the Runnable to run on click;
 * a null Runnable leaves the slot inert. The visualizer state and pre-gen progress are read once
 * per build, so they change on screen only when refresh or open rebuilds the menu.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkPreGen;
import cm.chunkManager.components.ChunkVisualizer;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class MainMenu extends Menu {

    public MainMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.AQUA.toString() + ChatColor.BOLD + msg("gui-main-title"));
    }

    @Override
    public int getSize() {
        // Four rows of nine. Every slot used below, up to 33, falls inside this size; setItem
        // drops any slot at or above it.
        return 36;
    }

    @Override
    public void build() {
        String version = plugin.getDescription().getVersion();
        // Slot 4: Header
        setItem(4, GuiUtils.header(msg("gui-main-header-name"),
                msg("gui-main-header-d1"),
                ChatColor.DARK_GRAY + "v" + version), null);

        // Slot 10: Performance
        setItem(10, GuiUtils.action(msg("gui-main-performance"), Material.CLOCK, ChatColor.AQUA,
                msg("gui-main-performance-d1"),
                msg("gui-main-performance-d2")),
                () -> guiManager.openMenu(player, new StatsMenu(plugin, player, guiManager)));

        // Slot 12: Settings
        setItem(12, GuiUtils.action(msg("gui-main-settings"), Material.COMPARATOR, ChatColor.GOLD,
                msg("gui-main-settings-d1"),
                msg("gui-main-settings-d2")),
                () -> guiManager.openMenu(player, new SettingsMenu(plugin, player, guiManager)));

        // Slot 14: Regions
        setItem(14, GuiUtils.action(msg("gui-main-regions"), Material.FILLED_MAP, ChatColor.GREEN,
                msg("gui-main-regions-d1"),
                msg("gui-main-regions-d2")),
                () -> guiManager.openMenu(player, new RegionMenu(plugin, player, guiManager)));

        // Slot 16: Analyzer
        setItem(16, GuiUtils.action(msg("gui-main-analyzer"), Material.AMETHYST_SHARD, ChatColor.LIGHT_PURPLE,
                msg("gui-main-analyzer-d1"),
                msg("gui-main-analyzer-d2")),
                () -> guiManager.openMenu(player, new AnalyzerMenu(plugin, player, guiManager)));

        // Slot 20: Chunk Visualizer toggle
        ChunkVisualizer viz = plugin.getChunkVisualizer();
        // Captured once per build. When the visualizer component is absent, the toggle shows as
        // off.
        boolean vizOn = viz != null && viz.isViewing(player);
        setItem(20, GuiUtils.toggle(msg("gui-main-visualizer"), vizOn, Material.ENDER_EYE,
                msg("gui-main-visualizer-d1"),
                msg("gui-main-visualizer-d2")),
                () -> {
                    // With no visualizer the click does nothing. Otherwise it flips the player's
                    // view and calls refresh, so the toggle is rebuilt from the new isViewing
                    // state rather than from the vizOn value captured above.
                    if (viz != null) {
                        viz.toggle(player);
                        GuiUtils.click(player);
                        refresh();
                    }
                });

        // Slot 22: Frozen Chunks
        setItem(22, GuiUtils.action(msg("gui-main-frozen"), Material.ICE, ChatColor.AQUA,
                msg("gui-main-frozen-d1"),
                msg("gui-main-frozen-d2")),
                () -> guiManager.openMenu(player, new FreezeMenu(plugin, player, guiManager)));

        // Slot 24: Pre-Gen status overview
        ChunkPreGen preGen = plugin.getChunkPreGen();
        // The running tile reads the percent, generated, total and world entries of the progress
        // map as a snapshot taken at build time; they do not update while the menu stays open. The
        // idle tile is used when the pre-gen component is missing or inactive. Neither tile has an
        // action, so clicking slot 24 runs nothing.
        if (preGen != null && preGen.isActive()) {
            Map<String, String> progress = preGen.getProgress();
            setItem(24, GuiUtils.item(Material.DIAMOND_PICKAXE,
                    ChatColor.LIGHT_PURPLE + msg("gui-main-pregen-name"),
                    "",
                    ChatColor.GREEN + msg("gui-main-pregen-running-label") + ChatColor.WHITE + progress.get("percent") + "%",
                    ChatColor.GRAY + progress.get("generated") + "/" + progress.get("total"),
                    ChatColor.GRAY + msg("gui-main-pregen-world-label") + progress.get("world")),
                    null);
        } else {
            setItem(24, GuiUtils.item(Material.DIAMOND_PICKAXE,
                    ChatColor.LIGHT_PURPLE + msg("gui-main-pregen-name"),
                    "",
                    ChatColor.GRAY + msg("gui-main-pregen-idle")),
                    null);
        }

        // Slot 26: Top Chunks ranking
        setItem(26, GuiUtils.action(msg("gui-main-topchunks"), Material.GOLD_INGOT, ChatColor.GOLD,
                msg("gui-main-topchunks-d1"),
                msg("gui-main-topchunks-d2")),
                () -> {
                    // These last three buttons call GuiUtils.click before opening their menu. The
                    // buttons at slots 10, 12, 14, 16 and 22 open theirs without it.
                    GuiUtils.click(player);
                    guiManager.openMenu(player, new TopChunksMenu(plugin, player, guiManager));
                });

        // Slot 29: Diagnostics
        setItem(29, GuiUtils.action(msg("gui-main-diagnostics"), Material.SPYGLASS, ChatColor.RED,
                msg("gui-main-diagnostics-d1"),
                msg("gui-main-diagnostics-d2")),
                () -> {
                    GuiUtils.click(player);
                    guiManager.openMenu(player, new DiagnosticsMenu(plugin, player, guiManager));
                });

        // Slot 33: Predictive Loading
        setItem(33, GuiUtils.action(msg("gui-main-predictive"), Material.ENDER_PEARL, ChatColor.AQUA,
                msg("gui-main-predictive-d1"),
                msg("gui-main-predictive-d2")),
                () -> {
                    GuiUtils.click(player);
                    guiManager.openMenu(player, new PredictiveMenu(plugin, player, guiManager));
                });

        // Slot 31: Close
        setItem(31, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }
}
