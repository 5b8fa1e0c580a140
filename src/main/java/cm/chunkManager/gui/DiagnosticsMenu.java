/*
 * Shows a six-row diagnostics dashboard built from optional plugin components. build reads the
 * performance monitor, chunk cache, region tick monitor and prefetcher, each of which may be null.
 * It adds a stat item only for what is present, except the chunk item, which is always shown with
 * zeros for missing sources. Two action items open the TopChunksMenu and the AnalyzerMenu, and
 * back, close and the border finish the layout.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkCache;
import cm.chunkManager.components.ChunkPrefetcher;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.components.RegionTickMonitor;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class DiagnosticsMenu extends Menu {

    /**
     * At most one decimal, for example 19.87 shown as 19.9.
     */
    private final DecimalFormat df = new DecimalFormat("#.#");

    public DiagnosticsMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public String getTitle() {
        return GuiUtils.title("" + ChatColor.RED + ChatColor.BOLD + msg("gui-diag-title"));
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        setItem(4, GuiUtils.header(msg("gui-diag-header"), msg("gui-diag-header-d1")), null);

        // Stays 0 without a performance monitor, and the chunks item still shows it.
        int loaded = 0;
        PerformanceMonitor pm = plugin.getPerformanceMonitor();

        if (pm != null) {
            PerformanceMonitor.PerformanceData data = pm.getCurrentPerformance();
            loaded = data.totalLoadedChunks;

            double mspt = data.tickTime;
            // At or below the 50 ms tick budget TPS is capped at 20; above it TPS is 1000/mspt, so
            // 62.5 ms gives 16.0.
            double tps = mspt > 50 ? 1000.0 / mspt : 20.0;
            // 19 and up is green, 17 yellow, 15 gold, anything lower red; the 16.0 example above
            // is gold.
            ChatColor tpsColor = tps >= 19 ? ChatColor.GREEN : tps >= 17 ? ChatColor.YELLOW :
                    tps >= 15 ? ChatColor.GOLD : ChatColor.RED;

            setItem(10, GuiUtils.item(Material.CLOCK,
                    "" + ChatColor.AQUA + msg("gui-diag-perf-name"),
                    "",
                    "" + ChatColor.GRAY + msg("gui-diag-perf-tps") + tpsColor + df.format(tps),
                    "" + ChatColor.GRAY + msg("gui-diag-perf-mspt") + ChatColor.WHITE + df.format(mspt) + " ms",
                    "" + ChatColor.GRAY + msg("gui-diag-perf-status") + statusColor(data.status) + data.status.name()),
                    null);

            ChatColor memColor = GuiUtils.memColor(data.memoryPercentage);
            setItem(12, GuiUtils.item(Material.REDSTONE,
                    "" + ChatColor.AQUA + msg("gui-diag-mem-name"),
                    "",
                    "" + ChatColor.GRAY + msg("gui-diag-mem-used") + ChatColor.WHITE + df.format(data.memoryUsage) + " MB",
                    "" + ChatColor.GRAY + msg("gui-diag-mem-percent") + memColor + df.format(data.memoryPercentage) + "%"),
                    null);
        }

        ChunkCache cache = plugin.getChunkCache();
        // Queue and pinned counts fall back to 0 when there is no cache.
        int queue = cache != null ? cache.getQueueSize() : 0;
        int pinned = cache != null ? cache.getKeepLoadedSize() : 0;

        setItem(14, GuiUtils.item(Material.CHEST,
                "" + ChatColor.AQUA + msg("gui-diag-chunks-name"),
                "",
                "" + ChatColor.GRAY + msg("gui-diag-chunks-loaded") + ChatColor.WHITE + loaded,
                "" + ChatColor.GRAY + msg("gui-diag-chunks-queue") + ChatColor.WHITE + queue,
                "" + ChatColor.GRAY + msg("gui-diag-chunks-pinned") + ChatColor.WHITE + pinned),
                null);

        RegionTickMonitor rtm = plugin.getRegionTickMonitor();
        List<String> regionLore = new ArrayList<>();
        regionLore.add("");

        // Region details appear only when the monitor exists and tracks at least one region;
        // otherwise a single none line is shown.
        if (rtm != null && rtm.getTrackedCount() > 0) {
            regionLore.add("" + ChatColor.GRAY + msg("gui-diag-regions-worst") + ChatColor.WHITE + df.format(rtm.getWorstMspt()) + " ms");
            regionLore.add("" + ChatColor.GRAY + msg("gui-diag-regions-tracked") + ChatColor.WHITE + rtm.getTrackedCount());
            regionLore.add("");
            // Asks the monitor for its three laggiest regions, each listed as world, region
            // coordinates and average mspt.
            for (RegionTickMonitor.RegionStats rs : rtm.getLaggiest(3)) {
                regionLore.add("" + ChatColor.DARK_GRAY + rs.worldName + " [" + rs.regionX + ", " + rs.regionZ + "] " +
                        ChatColor.GRAY + df.format(rs.avgMspt) + " ms");
            }
        } else {
            regionLore.add("" + ChatColor.GRAY + msg("gui-diag-regions-none"));
        }

        setItem(16, GuiUtils.item(Material.MAGMA_BLOCK,
                "" + ChatColor.AQUA + msg("gui-diag-regions-name"),
                regionLore),
                null);

        ChunkPrefetcher pf = plugin.getChunkPrefetcher();
        if (pf != null) {
            Map<String, Object> st = pf.getPrefetchStatistics();
            // averageConfidence is scaled by 100 for display, so 0.734 shows as 73.4%; the cast
            // needs a Number stored under that key.
            double conf = ((Number) st.get("averageConfidence")).doubleValue() * 100.0;
            setItem(22, GuiUtils.item(Material.COMPASS,
                    "" + ChatColor.AQUA + msg("gui-diag-prefetch-name"),
                    "",
                    "" + ChatColor.GRAY + msg("gui-diag-prefetch-total") + ChatColor.WHITE + st.get("totalPrefetched"),
                    "" + ChatColor.GRAY + msg("gui-diag-prefetch-cache") + ChatColor.WHITE + st.get("cacheSize"),
                    "" + ChatColor.GRAY + msg("gui-diag-prefetch-tracked") + ChatColor.WHITE + st.get("trackedPlayers"),
                    "" + ChatColor.GRAY + msg("gui-diag-prefetch-confidence") + ChatColor.WHITE + df.format(conf) + "%"),
                    null);
        }

        setItem(30, GuiUtils.action(msg("gui-diag-topchunks-name"), Material.GOLD_INGOT, ChatColor.GOLD,
                msg("gui-diag-topchunks-d1")),
                () -> {
                    // Plays the click feedback before the menu is swapped.
                    GuiUtils.click(player);
                    guiManager.openMenu(player, new TopChunksMenu(plugin, player, guiManager));
                });

        setItem(32, GuiUtils.action(msg("gui-diag-analyzer-name"), Material.AMETHYST_SHARD,
                ChatColor.LIGHT_PURPLE, msg("gui-diag-analyzer-d1")),
                () -> {
                    GuiUtils.click(player);
                    guiManager.openMenu(player, new AnalyzerMenu(plugin, player, guiManager));
                });

        setItem(45, GuiUtils.back(), () ->
                guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }

    /**
     * A switch expression over all five PerformanceStatus constants with no default, so a new
     * constant in that enum stops this from compiling until it is mapped here.
     */
    private ChatColor statusColor(PerformanceMonitor.PerformanceStatus status) {
        return switch (status) {
            case EXCELLENT, GOOD -> ChatColor.GREEN;
            case MODERATE -> ChatColor.YELLOW;
            case POOR -> ChatColor.GOLD;
            case CRITICAL -> ChatColor.RED;
        };
    }
}
