/*
 * Shows up to ten of the highest-cost chunks reported by ChunkCostTracker, each as an item whose
 * click closes the menu and teleports the player to that chunk. Rank decides the block icon. An
 * empty ranking, or no tracker at all, gives a single no-data item instead.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkCostTracker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Top Chunks Menu — displays the most expensive chunks with click-to-teleport.
 */
public class TopChunksMenu extends Menu {

    private final DecimalFormat df = new DecimalFormat("#.##");

    public TopChunksMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(msg("gui-top-title"));
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        setItem(4, GuiUtils.header(msg("gui-top-header"), msg("gui-top-header-d1")), null);

        ChunkCostTracker tracker = plugin.getCostTracker();
        // A null tracker is handled like an empty ranking, so the menu still opens and shows the
        // no-data item.
        List<ChunkCostTracker.ChunkCost> topChunks = tracker != null ? tracker.getTopChunks(10) : new ArrayList<>();

        if (topChunks.isEmpty()) {
            setItem(22, GuiUtils.item(Material.GRAY_STAINED_GLASS_PANE, ChatColor.GRAY + msg("gui-top-no-data")), null);
        } else {
            // Slots for up to ten entries
            int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21};

            // Both bounds are checked, so a list longer than the ten available slots cannot index
            // past the slots array.
            for (int i = 0; i < topChunks.size() && i < slots.length; i++) {
                ChunkCostTracker.ChunkCost cost = topChunks.get(i);
                int rank = i + 1;

                // Material by rank
                Material mat;
                // Ranks 1 to 3 use redstone blocks, 4 to 6 gold and 7 to 10 iron.
                if (rank <= 3) mat = Material.REDSTONE_BLOCK;
                else if (rank <= 6) mat = Material.GOLD_BLOCK;
                else mat = Material.IRON_BLOCK;

                List<String> lore = new ArrayList<>();
                lore.add("");
                lore.add(ChatColor.GRAY + msg("gui-top-location-label") + ChatColor.WHITE + "[" + cost.x + ", " + cost.z + "]");
                lore.add(ChatColor.GRAY + msg("gui-top-cost-label") + ChatColor.RED + df.format(cost.costScore));
                lore.add(ChatColor.GRAY + msg("gui-top-entities-label") + ChatColor.WHITE + cost.entityCount);
                lore.add(ChatColor.GRAY + msg("gui-top-tile-entities-label") + ChatColor.WHITE + cost.tileEntityCount);
                lore.add("");
                lore.add(ChatColor.DARK_GRAY + msg("gui-top-click-teleport"));

                String name = ChatColor.YELLOW + "#" + rank + " " + cost.worldName;

                // Capture for teleport action
                final int cx = cost.x;
                final int cz = cost.z;
                // The world is captured by name and looked up again at click time; if it is no
                // longer loaded, getWorld returns null and the click does nothing, leaving the
                // menu open.
                final String worldName = cost.worldName;

                setItem(slots[i], GuiUtils.item(mat, name, lore), () -> {
                    World world = Bukkit.getWorld(worldName);
                    if (world != null) {
                        // Block coordinates are the chunk coordinate times 16 plus 8, e.g. chunk x
                        // = -3 gives -48 + 8 = -40, inside that chunk's block range -48 to -33; Y
                        // is fixed at 100 whatever the terrain height.
                        player.closeInventory();
                        // Center of the chunk, at Y=100
                        player.teleport(new Location(world, cx * 16 + 8, 100, cz * 16 + 8));
                    }
                });
            }
        }

        // Navigation
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }
}
