package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkFreezer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Freeze Menu — the GUI side of /cmfreeze: list, unfreeze, freeze here, clear.
 */
public class FreezeMenu extends Menu {

    // Inner slots of the four middle rows
    private static final int[] LIST_SLOTS = {
            10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};

    public FreezeMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.AQUA + "" + ChatColor.BOLD + msg("gui-freeze-title"));
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        ChunkFreezer freezer = plugin.getChunkFreezer();
        List<String> frozen = new ArrayList<>(freezer.getFrozenChunks());
        Collections.sort(frozen);
        String count = String.valueOf(frozen.size());

        setItem(4, GuiUtils.header(msg("gui-freeze-header"),
                msg("gui-freeze-header-d1", Collections.singletonMap("count", count))), null);

        if (frozen.isEmpty()) {
            setItem(22, GuiUtils.item(Material.GRAY_STAINED_GLASS_PANE, ChatColor.GRAY + msg("gui-freeze-empty")), null);
        }
        for (int i = 0; i < frozen.size() && i < LIST_SLOTS.length; i++) {
            String[] parts = frozen.get(i).split(";");
            if (parts.length != 3) continue;
            String world = parts[0];
            int x, z;
            try {
                x = Integer.parseInt(parts[1]);
                z = Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) {
                continue;
            }
            setItem(LIST_SLOTS[i], GuiUtils.item(Material.ICE,
                    ChatColor.AQUA + world + " [" + x + ", " + z + "]",
                    "",
                    ChatColor.DARK_GRAY + "▶ " + msg("gui-freeze-click-unfreeze")), () -> {
                        boolean done = freezer.unfreeze(world, x, z);
                        player.sendMessage(msg(done ? "chunk-unfrozen" : "chunk-not-frozen", coords(world, x, z)));
                        GuiUtils.click(player);
                        refresh();
                    });
        }

        // Freeze the chunk the player stands in, as /cmfreeze add
        setItem(48, GuiUtils.action(msg("gui-freeze-here"), Material.BEACON, ChatColor.AQUA,
                msg("gui-freeze-here-d1", coords(player.getWorld().getName(),
                        player.getLocation().getBlockX() >> 4, player.getLocation().getBlockZ() >> 4)),
                msg("gui-freeze-here-d2")), () -> {
                    String world = player.getWorld().getName();
                    int x = player.getLocation().getBlockX() >> 4, z = player.getLocation().getBlockZ() >> 4;
                    boolean done = freezer.freeze(world, x, z);
                    player.sendMessage(msg(done ? "chunk-frozen" : "chunk-already-frozen", coords(world, x, z)));
                    GuiUtils.click(player);
                    refresh();
                });

        // Unfreeze everything, as /cmfreeze clear
        setItem(50, GuiUtils.action(msg("gui-freeze-clear"), Material.MAGMA_BLOCK, ChatColor.RED,
                msg("gui-freeze-clear-d1", Collections.singletonMap("count", count))), () -> {
                    int cleared = freezer.clear();
                    player.sendMessage(msg("frozen-cleared", Collections.singletonMap("count", String.valueOf(cleared))));
                    GuiUtils.click(player);
                    refresh();
                });

        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }

    private static Map<String, String> coords(String world, int x, int z) {
        Map<String, String> ph = new HashMap<>();
        ph.put("world", world);
        ph.put("x", String.valueOf(x));
        ph.put("z", String.valueOf(z));
        return ph;
    }
}
