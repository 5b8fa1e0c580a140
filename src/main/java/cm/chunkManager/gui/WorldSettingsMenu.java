/*
 * Builds a six-row, paged inventory menu of every world returned by Bukkit.getWorlds(), one item
 * per world showing its settings from WorldSettingsManager, and opens a WorldEditMenu for the
 * clicked world. The page field is the only state kept between redraws: the arrow actions change
 * it and call refresh(), and build() then lays out the slice of worlds for that page. Fixed slots
 * hold the header (4), back (45), previous (48), next (50) and close (53) buttons.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.WorldSettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Lists all worlds automatically — including Multiverse worlds.
 * Clicking a world opens WorldEditMenu to edit its settings directly in the GUI.
 */
public class WorldSettingsMenu extends Menu {

    /**
     * Zero-based page index held on this menu instance, so it survives refresh() calls made from
     * the arrow buttons.
     */
    private int page = 0;
    /**
     * Only 21 worlds are placed per page, so the world grid fills slots 10-16, 19-25 and 28-34.
     */
    private static final int WORLDS_PER_PAGE = 21; // three rows of seven

    public WorldSettingsMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.AQUA + "" + ChatColor.BOLD + msg("gui-worldsettings-title"));
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        List<World> worlds = Bukkit.getWorlds();
        // Rounds up so a partial last page counts, e.g. 25 worlds give ceil(25/21.0) = 2 pages,
        // and page 1 shows worlds 21-24; with no worlds this is 0 and no next arrow appears.
        int totalPages = (int) Math.ceil(worlds.size() / (double) WORLDS_PER_PAGE);

        // Header
        ItemStack headerItem = new ItemStack(Material.GLOBE_BANNER_PATTERN);
        ItemMeta headerMeta = headerItem.getItemMeta();
        if (headerMeta != null) {
            headerMeta.setDisplayName(ChatColor.AQUA + "" + ChatColor.BOLD + msg("gui-worldsettings-header"));
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + msg("gui-worldsettings-header-d1"));
            // The extra Multiverse line is only added when the settings manager reports Multiverse
            // support.
            if (wsm.isMultiverseEnabled()) {
                lore.add("");
                lore.add(ChatColor.GREEN + "✓ " + msg("gui-worldsettings-multiverse"));
            }
            headerMeta.setLore(lore);
            headerItem.setItemMeta(headerMeta);
        }
        setItem(4, headerItem, null);

        // World items, starting at slot 10
        int startIndex = page * WORLDS_PER_PAGE;

        int slot = 10;
        // The upper bound stops at the list end, so the last page may hold fewer than 21 worlds.
        for (int i = startIndex; i < Math.min(startIndex + WORLDS_PER_PAGE, worlds.size()); i++) {
            World world = worlds.get(i);
            WorldSettingsManager.WorldSettings settings = wsm.getSettings(world);
            String displayName = wsm.getWorldDisplayName(world);

            // Step past the right- and left-edge slots
            if (slot == 17 || slot == 26 || slot == 35) slot += 2;
            // Keeps world items out of the bottom rows that hold the navigation buttons.
            if (slot > 43) break;

            // Each click action captures its own world and opens a new WorldEditMenu for it.
            setItem(slot, buildWorldItem(world, displayName, settings), () -> {
                guiManager.openMenu(player, new WorldEditMenu(plugin, player, guiManager, world));
            });
            slot++;
        }

        // Navigation
        if (page > 0)
            setItem(48, GuiUtils.item(Material.ARROW,
                ChatColor.YELLOW + "← " + msg("gui-worldsettings-prev")), () -> {
                page--;
                GuiUtils.click(player);
                refresh();
            });

        // The next arrow is shown only while a later page exists, e.g. on page 0 of 2 but not on
        // page 1.
        if (page < totalPages - 1)
            setItem(50, GuiUtils.item(Material.ARROW,
                ChatColor.YELLOW + msg("gui-worldsettings-next") + " →"), () -> {
                page++;
                GuiUtils.click(player);
                refresh();
            });

        setItem(45, GuiUtils.back(), () ->
            guiManager.openMenu(player, new SettingsMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());
        // The border is applied after every button has been placed.
        GuiUtils.applyBorder(inv, getSize());
    }

    /**
     * Picks the icon from the world environment: netherrack for NETHER, end stone for THE_END, and
     * grass for every other environment. The name gets a green dot when settings.enabled is true
     * and a red one otherwise. The lore lists radius, chunks per tick, priority and smart
     * unloading (ON or OFF).
     */
    private ItemStack buildWorldItem(World world, String displayName, WorldSettingsManager.WorldSettings settings) {
        // Icon by world type
        Material mat;
        switch (world.getEnvironment()) {
            case NETHER -> mat = Material.NETHERRACK;
            case THE_END -> mat = Material.END_STONE;
            default -> mat = Material.GRASS_BLOCK;
        }

        String status = settings.enabled ? ChatColor.GREEN + "●" : ChatColor.RED + "●";
        List<String> lore = new ArrayList<>(Arrays.asList(
            "",
            ChatColor.GRAY + msg("gui-worldsettings-radius-label") + ChatColor.WHITE + settings.chunkRadius,
            ChatColor.GRAY + msg("gui-worldsettings-maxtick-label") + ChatColor.WHITE + settings.maxChunksPerTick,
            ChatColor.GRAY + msg("gui-worldsettings-priority-label") + ChatColor.WHITE + settings.priority,
            "",
            ChatColor.GRAY + msg("gui-worldsettings-smartunload-label") +
                (settings.smartUnloading ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"),
            "",
            ChatColor.DARK_GRAY + "▶ " + msg("gui-worldsettings-configure")
        ));

        return GuiUtils.item(mat, status + " " + ChatColor.WHITE + displayName, lore);
    }
}
