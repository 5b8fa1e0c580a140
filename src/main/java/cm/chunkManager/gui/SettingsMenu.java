/*
 * Builds a 54-slot settings screen. Its buttons flip a global option, open another menu, reload
 * the configuration, or close the screen and run a plugin command as the player. build() reads the
 * maintenance, dynamic-radius and smart-unloading states, draws toggles from them, and each
 * toggle's click writes the inverse and calls refresh(). Navigation buttons pass a newly built
 * menu instance to GuiManager.openMenu.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ConfigurationManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Settings Menu — global plugin toggles, navigation to sub-menus, and action buttons.
 */
public class SettingsMenu extends Menu {

    public SettingsMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        // The empty string forces string concatenation, so the two ChatColor codes are joined as
        // text before the translated title.
        return GuiUtils.title(ChatColor.GOLD + "" + ChatColor.BOLD + msg("gui-settings-title"));
    }

    @Override public int getSize() { return 54; }

    @Override
    public void build() {
        // cfg serves both to read the dynamic-radius flag for display and, inside the click
        // action, to save its inverse.
        ConfigurationManager cfg = plugin.getConfigManager();
        // These two flags are captured once per build, and the toggle lambdas flip these snapshots
        // rather than rereading state, so a click writes the opposite of what was displayed; the
        // snapshot is only as current as the last build.
        boolean maintenanceMode = plugin.isMaintenanceMode();
        boolean dynamicRadius = cfg.isDynamicRadiusEnabled();

        // Header
        setItem(4, GuiUtils.header(msg("gui-settings-header"),
                msg("gui-settings-header-d1"), ChatColor.DARK_GRAY + "v" + plugin.getDescription().getVersion()), null);

        // ===== Global Settings =====

        // Maintenance Mode (offset 20)
        setItem(20, GuiUtils.toggle(msg("gui-settings-maintenance"), maintenanceMode, Material.REDSTONE_LAMP,
                msg("gui-settings-maintenance-d1"),
                msg("gui-settings-maintenance-d2")),
                () -> { plugin.setMaintenanceMode(!maintenanceMode); GuiUtils.click(player); refresh(); });

        // Dynamic Radius (offset 22)
        setItem(22, GuiUtils.toggle(msg("gui-settings-dynamic-radius"), dynamicRadius, Material.COMPASS,
                msg("gui-settings-dynamic-radius-d1"),
                msg("gui-settings-dynamic-radius-d2")),
                () -> { cfg.saveDynamicRadiusEnabled(!dynamicRadius); GuiUtils.click(player); refresh(); });

        // Smart Unloading (offset 24)
        setItem(24, GuiUtils.toggle(msg("gui-settings-smart-unloading"),
                plugin.getConfig().getBoolean("smart-unloading.enabled", true), Material.HOPPER,
                msg("gui-settings-smart-unloading-d1"),
                msg("gui-settings-smart-unloading-d2")),
                () -> { boolean current = plugin.getConfig().getBoolean("smart-unloading.enabled", true);
                         // Unlike the two toggles above, this one reads the config value at click
                         // time, with the same default of true used for display, so a missing key
                         // counts as enabled and the first click writes false.
                         plugin.getConfig().set("smart-unloading.enabled", !current);
                         // saveConfig writes the in-memory change to the config file; without it
                         // the flip would live only in memory until the config is next loaded.
                         plugin.saveConfig(); GuiUtils.click(player); refresh(); });

        // ===== Sub-Menu Navigation =====

        // World Settings (offset 30)
        setItem(30, GuiUtils.action(msg("gui-settings-world-settings"), Material.GRASS_BLOCK, ChatColor.GREEN,
                msg("gui-settings-world-settings-d1"),
                msg("gui-settings-world-settings-d2")),
                () -> guiManager.openMenu(player, new WorldSettingsMenu(plugin, player, guiManager)));

        // Performance Stats (offset 32)
        setItem(32, GuiUtils.action(msg("gui-settings-performance"), Material.CLOCK, ChatColor.AQUA,
                msg("gui-settings-performance-d1"),
                msg("gui-settings-performance-d2")),
                () -> guiManager.openMenu(player, new StatsMenu(plugin, player, guiManager)));

        // Reload Config (offset 34)
        setItem(34, GuiUtils.action(msg("gui-settings-reload-config"), Material.BOOK, ChatColor.YELLOW,
                msg("gui-settings-reload-config-d1"),
                msg("gui-settings-reload-config-d2")),
                () -> { plugin.reloadConfiguration(); GuiUtils.click(player);
                        // The confirmation is sent after the reload has run, and refresh() follows
                        // so the toggles are drawn again after the reloaded configuration is in
                        // place.
                        player.sendMessage(ChatColor.GREEN + msg("gui-settings-reloaded")); refresh(); });

        // Features (offset 38)
        setItem(38, GuiUtils.action(msg("gui-settings-features"), Material.REDSTONE_TORCH, ChatColor.RED,
                msg("gui-settings-features-d1"),
                msg("gui-settings-features-d2")),
                () -> { GuiUtils.click(player); guiManager.openMenu(player, new FeaturesMenu(plugin, player, guiManager)); });

        // ===== Action Buttons =====

        setItem(47, GuiUtils.action(msg("gui-settings-optimize-now"), Material.GOLDEN_PICKAXE, ChatColor.GOLD,
                msg("gui-settings-optimize-now-d1"),
                msg("gui-settings-optimize-now-d2")),
                () -> { player.closeInventory(); Bukkit.dispatchCommand(player, "optimizechunks"); });

        // Each of these three buttons closes the inventory first, then Bukkit.dispatchCommand runs
        // the command with this player as sender, so the command's own permission checks and
        // messages apply to that player.
        setItem(49, GuiUtils.action(msg("gui-settings-memory-cleanup"), Material.EXPERIENCE_BOTTLE, ChatColor.LIGHT_PURPLE,
                msg("gui-settings-memory-cleanup-d1"),
                msg("gui-settings-memory-cleanup-d2")),
                () -> { player.closeInventory(); Bukkit.dispatchCommand(player, "chunkgc"); });

        setItem(51, GuiUtils.action(msg("gui-settings-export-metrics"), Material.PAPER, ChatColor.WHITE,
                msg("gui-settings-export-metrics-d1"),
                msg("gui-settings-export-metrics-d2")),
                () -> { player.closeInventory(); Bukkit.dispatchCommand(player, "chunkmetrics"); });

        // ===== Navigation =====
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        // Back and close sit at the two ends of the bottom row of the 54-slot inventory; back
        // opens a new MainMenu instance rather than returning to an earlier one.
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        // The border is applied after every item has been placed, sized from getSize() so it
        // follows the 54-slot layout.
        GuiUtils.applyBorder(inv, getSize());
    }
}
