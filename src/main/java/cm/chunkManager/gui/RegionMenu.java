/*
 * Builds a 54-slot page with one tile per non-blacklisted world, showing that world's region
 * statistics from the RegionOptimizer and coloured by how many high-activity regions it has. When
 * advanced features are off or the optimizer is missing, a single barrier tile at slot 22 replaces
 * the world list. Every exit path calls addNav and applyBorder, so the back and close buttons are
 * always present.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.RegionOptimizer;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class RegionMenu extends Menu {

    public RegionMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.GREEN.toString() + ChatColor.BOLD + msg("gui-region-title"));
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        setItem(4, GuiUtils.header(msg("gui-region-header"),
            msg("gui-region-header-d1")), null);

        if (!GuiUtils.isAdvancedEnabled(plugin)) {
            setItem(22, GuiUtils.item(Material.BARRIER,
                ChatColor.RED + msg("gui-region-advanced-disabled"),
                ChatColor.GRAY + msg("gui-region-advanced-disabled-d1")), null);
            addNav();
            GuiUtils.applyBorder(inv, getSize());
            return;
        }

        RegionOptimizer regionOpt = plugin.getRegionOptimizer();
        if (regionOpt == null) {
            setItem(22, GuiUtils.item(Material.BARRIER,
                ChatColor.RED + msg("gui-region-optimizer-unavailable")), null);
            addNav();
            GuiUtils.applyBorder(inv, getSize());
            return;
        }

        // World tiles fill slots 19 to 34. The cap check comes after the blacklist test, so
        // blacklisted worlds use no slot, and at most 16 worlds appear before slot reaches 35.
        int slot = 19;
        for (World world : Bukkit.getWorlds()) {
            if (plugin.isWorldBlacklisted(world)) continue;
            if (slot >= 35) break;

            Map<String, Object> stats = regionOpt.getRegionStatistics(world);


            // getOrDefault supplies 0 when the key is absent; otherwise the stored value is
            // unboxed by the cast.
            int highActivity = (int) stats.getOrDefault("highActivityRegions", 0);

            Material mat = Material.GRASS_BLOCK;
            ChatColor nameColor = ChatColor.GREEN;
            // More than 10 gives a red redstone tile, 6 to 10 a gold tile, and anything lower
            // green grass. For example, 11 is red, 7 is gold and 5 is green.
            if (highActivity > 10) { mat = Material.REDSTONE_BLOCK; nameColor = ChatColor.RED; }
            else if (highActivity > 5) { mat = Material.GOLD_BLOCK; nameColor = ChatColor.GOLD; }

            setItem(slot++, GuiUtils.item(mat, nameColor + world.getName(),
                "",
                ChatColor.GRAY + msg("gui-region-total-label") + ChatColor.WHITE + stats.get("totalRegions"),
                ChatColor.GRAY + msg("gui-region-active-label") + ChatColor.WHITE + stats.get("activeRegions"),
                ChatColor.GRAY + msg("gui-region-optimized-label") + ChatColor.WHITE + stats.get("optimizedRegions"),
                ChatColor.YELLOW + msg("gui-region-high-activity-label") + ChatColor.WHITE + stats.get("highActivityRegions")), null);
        }

        addNav();
        GuiUtils.applyBorder(inv, getSize());
    }

    /**
     * Back opens a new MainMenu instance rather than returning to an earlier menu object.
     */
    private void addNav() {
        setItem(45, GuiUtils.back(),
            () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());
    }
}
