/*
 * Edits one world's entries in WorldSettingsManager through two on/off toggles, four bounded
 * integer values and a read-only info item. Each value item carries two actions, the first adding
 * one and the second subtracting one. Both route to an adjust method that rereads the current
 * settings, clamps the result to a fixed range, and only on a real change writes, plays the click
 * and calls refresh(). The ranges shown in each item's lore are passed to buildValue separately
 * and must be kept equal to the clamps in the adjust methods.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.WorldSettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * World Edit Menu — per-world settings editor with interactive controls.
 */
public class WorldEditMenu extends Menu {

    private final World world;
    /**
     * Cached once from the World passed in; all settings reads and writes in this menu are keyed
     * by this name.
     */
    private final String worldName;

    public WorldEditMenu(ChunkManager plugin, Player player, GuiManager guiManager, World world) {
        super(plugin, player, guiManager);
        this.world = world;
        this.worldName = world.getName();
    }

    @Override
    public String getTitle() {
        String displayName = plugin.getWorldSettingsManager().getWorldDisplayName(world);
        return GuiUtils.title(ChatColor.WHITE + "" + ChatColor.BOLD + displayName);
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        // These settings are read at build time; the toggle actions flip the values captured here,
        // while the adjust methods fetch the settings again when clicked.
        WorldSettingsManager.WorldSettings settings = wsm.getSettings(worldName);

        // Header
        setItem(4, buildHeader(settings), null);

        // Row 1: Toggle settings
        setItem(11, GuiUtils.toggle(msg("gui-worldedit-enabled"), settings.enabled, Material.LEVER),
                () -> { wsm.updateEnabled(worldName, !settings.enabled); GuiUtils.click(player); refresh(); });

        // Like the enabled toggle, this writes the inverse of the value captured at build time,
        // then plays the click and calls refresh().
        setItem(13, GuiUtils.toggle(msg("gui-worldedit-smart-unload"), settings.smartUnloading, Material.HOPPER),
                () -> { wsm.updateSmartUnloading(worldName, !settings.smartUnloading); GuiUtils.click(player); refresh(); });

        // World info
        setItem(15, buildInfo(), null);

        // Row 2 & 3: Value settings with increment/decrement actions
        setItem(20, buildValue(msg("gui-worldedit-chunk-radius"), settings.chunkRadius, 1, 10, Material.ENDER_EYE, ChatColor.GREEN),
                () -> adjustRadius(1), () -> adjustRadius(-1));

        // The 1 and 20 passed here only label the lore; the actual limit is enforced in
        // adjustMaxChunks.
        setItem(22, buildValue(msg("gui-worldedit-max-tick"), settings.maxChunksPerTick, 1, 20, Material.MINECART, ChatColor.GOLD),
                () -> adjustMaxChunks(1), () -> adjustMaxChunks(-1));

        setItem(24, buildValue(msg("gui-worldedit-safety-radius"), settings.safetyRadius, 1, 8, Material.SHIELD, ChatColor.AQUA),
                () -> adjustSafety(1), () -> adjustSafety(-1));

        setItem(30, buildValue(msg("gui-worldedit-priority"), settings.priority, 1, 10, Material.GOLD_INGOT, ChatColor.YELLOW),
                () -> adjustPriority(1), () -> adjustPriority(-1));

        // Navigation
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player,
                new WorldSettingsMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }

    // ===== Adjustment Methods =====

    private void adjustRadius(int delta) {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        WorldSettingsManager.WorldSettings settings = wsm.getSettings(worldName);
        // Clamped to 1..10: at a radius of 10 an increment yields min(10, 11) = 10, equal to the
        // current value, so nothing is saved, no sound plays and no refresh happens; the same
        // holds at 1 for a decrement.
        int newVal = Math.max(1, Math.min(10, settings.chunkRadius + delta));
        if (newVal != settings.chunkRadius) {
            wsm.updateRadius(worldName, newVal);
            GuiUtils.click(player);
            refresh();
        }
    }

    private void adjustMaxChunks(int delta) {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        WorldSettingsManager.WorldSettings settings = wsm.getSettings(worldName);
        // Clamped to 1..20, matching the range shown on this item.
        int newVal = Math.max(1, Math.min(20, settings.maxChunksPerTick + delta));
        if (newVal != settings.maxChunksPerTick) {
            wsm.updateMaxChunks(worldName, newVal);
            GuiUtils.click(player);
            refresh();
        }
    }

    private void adjustSafety(int delta) {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        WorldSettingsManager.WorldSettings settings = wsm.getSettings(worldName);
        // Safety radius is limited to 1..8, e.g. 8 + 1 stays 8 and is not written.
        int newVal = Math.max(1, Math.min(8, settings.safetyRadius + delta));
        if (newVal != settings.safetyRadius) {
            wsm.updateSafetyRadius(worldName, newVal);
            GuiUtils.click(player);
            refresh();
        }
    }

    private void adjustPriority(int delta) {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        WorldSettingsManager.WorldSettings settings = wsm.getSettings(worldName);
        // Priority uses the same 1..10 range as chunk radius.
        int newVal = Math.max(1, Math.min(10, settings.priority + delta));
        if (newVal != settings.priority) {
            wsm.updatePriority(worldName, newVal);
            GuiUtils.click(player);
            refresh();
        }
    }

    // ===== Item Builders =====

    private ItemStack buildHeader(WorldSettingsManager.WorldSettings settings) {
        // Same environment-to-icon mapping as the per-world stats items; unlisted environments
        // fall back to grass.
        Material mat = switch (world.getEnvironment()) {
            case NORMAL -> Material.GRASS_BLOCK;
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };
        String displayName = plugin.getWorldSettingsManager().getWorldDisplayName(world);
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GRAY + msg("gui-worldedit-type-label") + ChatColor.WHITE + world.getEnvironment().name());
        // Status comes from settings.enabled as read for this build, so it changes only when the
        // menu is built again.
        lore.add(ChatColor.GRAY + msg("gui-worldedit-status-label") +
                (settings.enabled ? ChatColor.GREEN + msg("gui-worldedit-status-enabled") : ChatColor.RED + msg("gui-worldedit-status-disabled")));
        return GuiUtils.item(mat, ChatColor.AQUA + "" + ChatColor.BOLD + displayName, lore);
    }

    private ItemStack buildValue(String name, int value, int min, int max, Material icon, ChatColor color) {
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.WHITE + msg("gui-worldedit-value-label") + ChatColor.AQUA + value);
        // min and max are only displayed here; buildValue does not clamp value.
        lore.add(ChatColor.DARK_GRAY + msg("gui-worldedit-range-label") + min + "-" + max);
        lore.add("");
        lore.add(ChatColor.DARK_GRAY + msg("gui-worldedit-controls"));
        return GuiUtils.item(icon, color + name, lore);
    }

    private ItemStack buildInfo() {
        int chunks = 0, players = 0, entities = 0;
        // A failure while counting leaves the counts reached so far, defaulting to zero, instead
        // of aborting the menu build; entities are counted only when GuiUtils.canAccessEntities()
        // returns true.
        try {
            chunks = world.getLoadedChunks().length;
            players = world.getPlayers().size();
            // Entity access may be unavailable — use guarded call
            if (GuiUtils.canAccessEntities()) {
                entities = world.getEntities().size();
            }
        } catch (Exception ignored) {}

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GRAY + msg("gui-worldedit-loaded-chunks-label") + ChatColor.WHITE + chunks);
        lore.add(ChatColor.GRAY + msg("gui-worldedit-players-label") + ChatColor.WHITE + players);
        lore.add(ChatColor.GRAY + msg("gui-worldedit-entities-label") + ChatColor.WHITE + entities);
        return GuiUtils.item(Material.BOOK, ChatColor.WHITE + msg("gui-worldedit-world-info"), lore);
    }
}
