/*
 * Builds a six-row menu for chunk and world analysis and runs the chosen analysis off the main
 * thread. build adds the header, then either a notice (advanced features off, or no analyzer) or
 * clickable items: one for the player's current chunk and one per non-blacklisted world. A click
 * closes the inventory and runs the ChunkAnalyzer call through Scheduler.runAsync. It then hops
 * back with Scheduler.runGlobal to send the results as chat lines. Back, close and the border are
 * added on every path.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkAnalyzer;
import cm.chunkManager.utils.Scheduler;

import java.text.DecimalFormat;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class AnalyzerMenu extends Menu {

    /**
     * Shows at most two decimals and drops trailing zeros, for example 3.14159 as 3.14 and 5.0 as
     * 5.
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    public AnalyzerMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(
                "" + ChatColor.LIGHT_PURPLE + ChatColor.BOLD + msg("gui-analyzer-title"));
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        setItem(4, GuiUtils.header(msg("gui-analyzer-header"), msg("gui-analyzer-header-d1")), null);

        // This path returns before the shared tail of build, so it adds navigation and border
        // itself.
        if (!GuiUtils.isAdvancedEnabled(plugin)) {
            setItem(22, GuiUtils.item(Material.BARRIER,
                    "" + ChatColor.RED + msg("gui-analyzer-disabled"),
                    "" + ChatColor.GRAY + msg("gui-analyzer-disabled-d1")), null);
            addNav();
            GuiUtils.applyBorder(inv, getSize());
            return;
        }

        ChunkAnalyzer analyzer = plugin.getChunkAnalyzer();

        if (analyzer != null) {
            // Current chunk analysis
            Chunk currentChunk = player.getLocation().getChunk();

            setItem(13, GuiUtils.item(Material.AMETHYST_SHARD,
                    "" + ChatColor.LIGHT_PURPLE + msg("gui-analyzer-current-name"),
                    "",
                    "" + ChatColor.GRAY + msg("gui-analyzer-current-location-label")
                            + ChatColor.WHITE + "[" + currentChunk.getX() + ", " + currentChunk.getZ() + "]",
                    "",
                    "" + ChatColor.DARK_GRAY + "▶ " + msg("gui-analyzer-current-click")),
                    () -> {
                        player.closeInventory();
                        player.sendMessage("" + ChatColor.YELLOW + msg("gui-analyzer-analyzing-chunk"));

                        // The analysis runs in an async task; its result is sent to the player
                        // only from the global task scheduled after it finishes.
                        Scheduler.runAsync(plugin, () -> {
                            ChunkAnalyzer.ChunkAnalysisData data = analyzer.analyzeChunkSync(currentChunk);
                            Scheduler.runGlobal(plugin, () -> {
                                player.sendMessage("" + ChatColor.GREEN + msg("gui-analyzer-chunk-analysis-label")
                                        + "[" + currentChunk.getX() + ", " + currentChunk.getZ() + "]");
                                player.sendMessage("" + ChatColor.GRAY + msg("gui-analyzer-complexity-label")
                                        + ChatColor.WHITE + data.complexity + " (" + data.getComplexityLevel() + ")");
                                player.sendMessage("" + ChatColor.GRAY + msg("gui-analyzer-priority-label")
                                        + ChatColor.WHITE + data.priority + "/100");
                                player.sendMessage("" + ChatColor.GRAY + msg("gui-analyzer-impact-label")
                                        + ChatColor.WHITE + df.format(data.performanceImpact) + "%");
                                player.sendMessage("" + ChatColor.GRAY + msg("gui-analyzer-memory-label")
                                        + ChatColor.WHITE + (data.estimatedMemoryUsage / 1024) + " KB");
                                player.sendMessage("" + ChatColor.GRAY + msg("gui-analyzer-mobs-label")
                                        + ChatColor.WHITE + data.mobCount
                                        + ChatColor.GRAY + msg("gui-analyzer-passive-label") + ChatColor.WHITE + data.passiveEntityCount);
                                player.sendMessage("" + ChatColor.GRAY + msg("gui-analyzer-tile-entities-label")
                                        + ChatColor.WHITE + data.tileEntityCount);
                            });
                        });
                    });

            // World analysis options
            int slot = 28;
            for (World w : Bukkit.getWorlds()) {
                // A blacklisted world is skipped before a slot is used, so it leaves no gap.
                if (plugin.isWorldBlacklisted(w)) continue;
                if (slot >= 35) break; // Max 7 worlds shown

                // Nether and end get their own blocks; the overworld and any other environment get
                // grass.
                Material mat = switch (w.getEnvironment()) {
                    case NETHER -> Material.NETHERRACK;
                    case THE_END -> Material.END_STONE;
                    default -> Material.GRASS_BLOCK;
                };

                setItem(slot++, GuiUtils.item(mat,
                        "" + ChatColor.GREEN + w.getName(),
                        "",
                        "" + ChatColor.DARK_GRAY + "▶ " + msg("gui-analyzer-world-click")),
                        () -> {
                            // Each click handler captures its own w from the loop, so it analyzes
                            // the world on its item.
                            player.closeInventory();
                            player.sendMessage("" + ChatColor.YELLOW + msg("gui-analyzer-analyzing-world-label") + w.getName() + "...");

                            Scheduler.runAsync(plugin, () -> {
                                // Statistics are gathered in the async task and read only in the
                                // global task that follows.
                                Map<String, Object> stats = analyzer.getWorldStatistics(w);
                                Scheduler.runGlobal(plugin, () -> {
                                    player.sendMessage("" + ChatColor.GREEN + w.getName() + msg("gui-analyzer-world-analysis-label"));
                                    // A status entry is taken as the whole answer: it is printed
                                    // in red and the stat lines are skipped.
                                    if (stats.containsKey("status")) {
                                        player.sendMessage(ChatColor.RED + "  " + stats.get("status"));
                                        return;
                                    }
                                    player.sendMessage("" + ChatColor.GRAY + msg("gui-analyzer-total-chunks-label")
                                            + ChatColor.WHITE + stats.get("totalChunks"));
                                    player.sendMessage("" + ChatColor.GRAY + msg("gui-analyzer-avg-complexity-label")
                                            + ChatColor.WHITE + df.format(stats.get("averageComplexity")));
                                    player.sendMessage("" + ChatColor.GRAY + msg("gui-analyzer-high-priority-label")
                                            + ChatColor.WHITE + stats.get("highPriorityChunks"));
                                    player.sendMessage("" + ChatColor.GRAY + msg("gui-analyzer-total-mobs-label")
                                            + ChatColor.WHITE + stats.get("totalMobs"));
                                    player.sendMessage("" + ChatColor.GRAY + msg("gui-analyzer-tile-entities-label")
                                            + ChatColor.WHITE + stats.get("totalTileEntities"));
                                    player.sendMessage("" + ChatColor.GRAY + msg("gui-analyzer-memory-label")
                                            + ChatColor.WHITE + stats.get("totalMemoryUsageMB") + " MB");
                                });
                            });
                        });
            }
        } else {
            // Shown when there is no analyzer component; no chunk or world items are added then.
            setItem(22, GuiUtils.item(Material.BARRIER,
                    "" + ChatColor.RED + msg("gui-analyzer-unavailable")), null);
        }

        addNav();
        GuiUtils.applyBorder(inv, getSize());
    }

    /**
     * Back builds a fresh MainMenu rather than reopening a stored one; close only closes the
     * inventory.
     */
    private void addNav() {
        setItem(45, GuiUtils.back(), () ->
                guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());
    }
}
