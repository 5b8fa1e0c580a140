/*
 * Builds a 54-slot screen with five feature toggles, a back button to SettingsMenu and a close
 * button. Each toggle shows the state read at build time; a click saves the opposite value through
 * the configuration manager, passes it to the live component when one exists, calls GuiUtils.click
 * and rebuilds. Entity limiter, ticket and chunk cost states come from their component when
 * present and from the config otherwise, so the screen follows what is actually running. The TPS
 * throttle and Geyser toggles only touch the config. Each handler captures the state from its own
 * build, so the refresh after every click is what keeps the next click flipping the right way.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkCostTracker;
import cm.chunkManager.components.ChunkTicketManager;
import cm.chunkManager.components.ConfigurationManager;
import cm.chunkManager.components.EntityLimiter;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Features Menu — on/off switches for the optional features, saved to config.yml and applied at once.
 */
public class FeaturesMenu extends Menu {

    public FeaturesMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.RED + "" + ChatColor.BOLD + msg("gui-features-title"));
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        ConfigurationManager cfg = plugin.getConfigManager();
        EntityLimiter el = plugin.getEntityLimiter();
        ChunkTicketManager tm = plugin.getTicketManager();
        ChunkCostTracker ct = plugin.getCostTracker();

        setItem(4, GuiUtils.header(msg("gui-features-header"), msg("gui-features-header-d1")), null);

        // The component getter gives null when it was never created; the saved flag is then shown,
        // and a click only changes the config.
        boolean elOn = el != null ? el.isEnabled() : cfg.isEntityLimiterEnabled();
        // Slot n sits in row n / 9 and column n % 9, so 20, 22 and 24 share row 2, 30 and 32 sit
        // between them in row 3, and 45 and 53 are the bottom corners.
        setItem(20, GuiUtils.toggle(msg("gui-features-entity-limiter"), elOn, Material.SPAWNER,
                msg("gui-features-entity-limiter-d1"),
                msg("gui-features-entity-limiter-d2")), () -> {
                    cfg.saveEntityLimiterEnabled(!elOn);
                    if (el != null) el.setEnabled(!elOn);
                    GuiUtils.click(player); refresh();
                });

        // Read from the config manager by the chunk loader on every pass
        boolean tpsOn = cfg.isTpsThrottleEnabled();
        setItem(22, GuiUtils.toggle(msg("gui-features-tps-throttle"), tpsOn, Material.CLOCK,
                msg("gui-features-tps-throttle-d1"),
                msg("gui-features-tps-throttle-d2")), () -> {
                    cfg.saveTpsThrottleEnabled(!tpsOn);
                    GuiUtils.click(player); refresh();
                });

        boolean tmOn = tm != null ? tm.isEnabled() : cfg.isTicketSystemEnabled();
        setItem(24, GuiUtils.toggle(msg("gui-features-tickets"), tmOn, Material.PAPER,
                msg("gui-features-tickets-d1"),
                msg("gui-features-tickets-d2")), () -> {
                    cfg.saveTicketSystemEnabled(!tmOn);
                    if (tm != null) tm.setEnabled(!tmOn);
                    GuiUtils.click(player); refresh();
                });

        boolean geyserOn = cfg.isGeyserAutoDetect();
        setItem(30, GuiUtils.toggle(msg("gui-features-geyser"), geyserOn, Material.SPYGLASS,
                msg("gui-features-geyser-d1"),
                msg("gui-features-geyser-d2")), () -> {
                    cfg.saveGeyserAutoDetect(!geyserOn);
                    GuiUtils.click(player); refresh();
                });

        boolean ctOn = ct != null ? ct.isEnabled() : cfg.isChunkCostEnabled();
        setItem(32, GuiUtils.toggle(msg("gui-features-cost"), ctOn, Material.GOLD_INGOT,
                msg("gui-features-cost-d1"),
                msg("gui-features-cost-d2")), () -> {
                    cfg.saveChunkCostEnabled(!ctOn);
                    if (ct != null) ct.setEnabled(!ctOn);
                    GuiUtils.click(player); refresh();
                });

        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new SettingsMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }
}
