/*
 * Renders a read-only performance dashboard: derived TPS, memory use, chunk cache counts, online
 * players and per-world loaded chunk and entity counts. The data comes from PerformanceMonitor,
 * MemoryManager, the chunk cache and Bukkit's world list. Every stat item is placed with a null
 * action, so only the back and close buttons carry click actions. isLive() returns true, and each
 * build() call samples all values again.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.utils.MemoryManager;

import java.text.DecimalFormat;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Stats Menu — live performance dashboard showing TPS, memory, cache, and world loading.
 */
public class StatsMenu extends Menu {

    /**
     * The pattern #.## prints at most two decimals and drops trailing zeros, so 20.0 shows as 20
     * and 18.1818 as 18.18.
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    public StatsMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override public boolean isLive() { return true; }
    @Override public String getTitle() { return GuiUtils.title(ChatColor.AQUA + "" + ChatColor.BOLD + msg("gui-stats-title")); }
    @Override public int getSize() { return 54; }

    @Override
    public void build() {
        PerformanceMonitor perfMon = plugin.getPerformanceMonitor();
        MemoryManager memMgr = plugin.getMemoryManager();

        // Header
        setItem(4, GuiUtils.header(msg("gui-stats-header-name"),
                msg("gui-stats-header-desc")), null);

        // ===== Performance Stats =====

        double tickTime = perfMon.getAverageTickTime();
        // TPS is capped at 20: an average tick of 50 ms or less counts as full speed, and a slower
        // tick is converted as 1000 / tickTime, e.g. 62.5 ms gives 16.0 TPS.
        double tps = tickTime > 50 ? 1000.0 / tickTime : 20.0;
        // Thresholds: 19 and above is green, 17 up to 19 is yellow, below 17 is red; the 62.5 ms
        // example lands in red, and 55 ms (about 18.18 TPS) in yellow.
        ChatColor tpsColor = tps >= 19 ? ChatColor.GREEN : tps >= 17 ? ChatColor.YELLOW : ChatColor.RED;

        setItem(20, GuiUtils.item(Material.CLOCK, ChatColor.AQUA + msg("gui-stats-perf-name"), "",
                tpsColor + msg("gui-stats-tps-label") + df.format(tps) + "/20.0",
                ChatColor.GRAY + msg("gui-stats-ticktime-label") + ChatColor.WHITE + df.format(tickTime) + "ms",
                ChatColor.GRAY + msg("gui-stats-target-label") + ChatColor.WHITE + "50ms"), null);

        // ===== Memory Stats =====

        MemoryManager.MemoryStats memStats = memMgr.getMemoryStats();
        // One colour is used for both the item name and the percentage, so both signal the same
        // usage level.
        ChatColor memColor = GuiUtils.memColor(memStats.usagePercentage);

        setItem(22, GuiUtils.item(Material.REDSTONE, memColor + msg("gui-stats-memory-name"), "",
                ChatColor.WHITE + df.format(memStats.usedMB) + "/" + df.format(memStats.maxMB) + " MB",
                ChatColor.GRAY + msg("gui-stats-usage-label") + memColor + df.format(memStats.usagePercentage) + "%"), null);

        // ===== Cache Stats =====

        setItem(24, GuiUtils.item(Material.CHEST, ChatColor.AQUA + msg("gui-stats-cache-name"), "",
                ChatColor.GRAY + msg("gui-stats-queue-label") + ChatColor.WHITE + plugin.getChunkCache().getQueueSize(),
                ChatColor.GRAY + msg("gui-stats-keptloaded-label") + ChatColor.WHITE + plugin.getChunkCache().getKeepLoadedSize(),
                ChatColor.GRAY + msg("gui-stats-maxsize-label") + ChatColor.WHITE + plugin.getConfigManager().getMaxCacheSize()), null);

        // ===== World Loading Stats =====

        Map<String, String> info = perfMon.getPerformanceInfo();
        setItem(13, GuiUtils.item(Material.PLAYER_HEAD, ChatColor.AQUA + msg("gui-stats-players-name"), "",
                ChatColor.GRAY + msg("gui-stats-players-label") + ChatColor.WHITE + info.get("online_players"),
                ChatColor.GRAY + msg("gui-stats-totalchunks-label") + ChatColor.WHITE + info.get("total_chunks"),
                ChatColor.GRAY + msg("gui-stats-radius-label") + ChatColor.WHITE + plugin.getConfigManager().getDynamicRadius()), null);

        // Maintenance Status — centered below top row
        if (plugin.isMaintenanceMode()) {
            setItem(31, GuiUtils.item(Material.BARRIER, ChatColor.RED + msg("gui-stats-maintenance-name"), "",
                    ChatColor.YELLOW + msg("gui-stats-maintenance-d1"),
                    ChatColor.GRAY + msg("gui-stats-maintenance-d2")), null);
        }

        // ===== Per-World Stats =====

        int worldSlot = 37;
        for (World world : Bukkit.getWorlds()) {
            // Per-world items fill slots 37 to 43, so at most seven worlds are shown. Blacklisted
            // worlds are skipped without using a slot, and once the row is full the loop keeps
            // iterating but places nothing more.
            if (plugin.isWorldBlacklisted(world) || worldSlot >= 44) continue;

            int chunks = 0, entities = 0;
            // Any exception here is swallowed and the counts keep whatever was reached, so a
            // failure after counting chunks still shows that chunk count with zero entities.
            try {
                chunks = world.getLoadedChunks().length;
                // Entity access may be unavailable — use guarded call
                if (GuiUtils.canAccessEntities()) {
                    entities = world.getEntities().size();
                }
            } catch (Exception ignored) {}

            // Environments other than the three listed fall back to the grass icon.
            Material mat = switch (world.getEnvironment()) {
                case NORMAL -> Material.GRASS_BLOCK;
                case NETHER -> Material.NETHERRACK;
                case THE_END -> Material.END_STONE;
                default -> Material.GRASS_BLOCK;
            };

            // The post-increment advances to the next slot only after a world has actually been
            // drawn.
            setItem(worldSlot++, GuiUtils.item(mat, ChatColor.GREEN + world.getName(), "",
                    ChatColor.GRAY + msg("gui-stats-chunks-label") + ChatColor.WHITE + chunks,
                    ChatColor.GRAY + msg("gui-stats-entities-label") + ChatColor.WHITE + entities), null);
        }

        // ===== Navigation =====
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }
}
