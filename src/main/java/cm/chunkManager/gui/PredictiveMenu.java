/*
 * Builds a 54-slot panel for the predictive-loading features. It has on/off toggles for teleport
 * preloading, portal preloading and adaptive loading, radius buttons for the two preloaders, an
 * adaptive-loading summary and prefetcher statistics. Each setting is read from the live component
 * when that component exists, and from the ConfigurationManager otherwise. A click writes the new
 * value to the configuration, pushes it to the component if present, then calls refresh so the
 * panel is rebuilt from the updated source.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkPrefetcher;
import cm.chunkManager.components.ConfigurationManager;
import cm.chunkManager.components.PlayerAdaptiveLoader;
import cm.chunkManager.components.PortalPreloader;
import cm.chunkManager.components.TeleportPreloader;

import java.text.DecimalFormat;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PredictiveMenu extends Menu {

    /**
     * Bounds applied by the radius buttons; a click never moves a radius outside 1 to 10.
     */
    private static final int MIN_RADIUS = 1;
    private static final int MAX_RADIUS = 10;

    /**
     * Formats with at most one decimal place: 82.34 becomes "82.3" and 50.0 becomes "50".
     */
    private final DecimalFormat df = new DecimalFormat("#.#");

    public PredictiveMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.AQUA.toString() + ChatColor.BOLD + msg("gui-pred-title"));
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        ConfigurationManager cfg = plugin.getConfigManager();
        TeleportPreloader tp = plugin.getTeleportPreloader();
        PortalPreloader pp = plugin.getPortalPreloader();
        PlayerAdaptiveLoader al = plugin.getAdaptiveLoader();

        // Header
        setItem(4, GuiUtils.header(msg("gui-pred-header"), msg("gui-pred-header-d1")), null);

        // Toggles for each predictive feature
        boolean tpOn = (tp != null) ? tp.isEnabled() : cfg.isTeleportPreloadEnabled();
        setItem(20, GuiUtils.toggle(msg("gui-pred-teleport-name"), tpOn, Material.ENDER_PEARL,
            msg("gui-pred-teleport-d1"),
            msg("gui-pred-teleport-d2")), () -> {
            // Inverting the build-time tpOn is enough because refresh rebuilds this lambda with
            // the new state after every click. Saving to the configuration first keeps the change
            // even when the component is absent; the same holds for the two toggles below.
            boolean nv = !tpOn;
            cfg.saveTeleportPreloadEnabled(nv);
            if (tp != null) tp.setEnabled(nv);
            GuiUtils.click(player); refresh();
        });

        boolean ppOn = (pp != null) ? pp.isEnabled() : cfg.isPortalPreloadEnabled();
        setItem(22, GuiUtils.toggle(msg("gui-pred-portal-name"), ppOn, Material.OBSIDIAN,
            msg("gui-pred-portal-d1"),
            msg("gui-pred-portal-d2")), () -> {
            boolean nv = !ppOn;
            cfg.savePortalPreloadEnabled(nv);
            if (pp != null) pp.setEnabled(nv);
            GuiUtils.click(player); refresh();
        });

        boolean alOn = (al != null) ? al.isEnabled() : cfg.isAdaptiveLoadingEnabled();
        setItem(24, GuiUtils.toggle(msg("gui-pred-adaptive-name"), alOn, Material.SPYGLASS,
            msg("gui-pred-adaptive-d1"),
            msg("gui-pred-adaptive-d2")), () -> {
            boolean nv = !alOn;
            cfg.saveAdaptiveLoadingEnabled(nv);
            if (al != null) al.setEnabled(nv);
            GuiUtils.click(player); refresh();
        });

        // Radius controls
        // Teleport radius
        int tpR = (tp != null) ? tp.getRadius() : cfg.getTeleportPreloadRadius();
        // A left click raises the radius by one, capped at MAX_RADIUS; a right click lowers it by
        // one, floored at MIN_RADIUS. For example, tpR 10 stays 10 on a left click and tpR 1 stays
        // 1 on a right click. A stored value outside the range, such as 15, becomes 10 on a left
        // click, since min(10, 16) is 10.
        setItem(29, radiusItem(msg("gui-pred-teleport-name"), tpR),
            () -> { int nv = Math.min(MAX_RADIUS, tpR + 1); cfg.saveTeleportPreloadRadius(nv); if (tp != null) tp.setRadius(nv); GuiUtils.click(player); refresh(); },
            () -> { int nv = Math.max(MIN_RADIUS, tpR - 1); cfg.saveTeleportPreloadRadius(nv); if (tp != null) tp.setRadius(nv); GuiUtils.click(player); refresh(); });

        // Portal radius
        int ppR = (pp != null) ? pp.getRadius() : cfg.getPortalPreloadRadius();
        // Same clamped scheme for the portal radius, writing to the portal setting and component.
        setItem(31, radiusItem(msg("gui-pred-portal-name"), ppR),
            () -> { int nv = Math.min(MAX_RADIUS, ppR + 1); cfg.savePortalPreloadRadius(nv); if (pp != null) pp.setRadius(nv); GuiUtils.click(player); refresh(); },
            () -> { int nv = Math.max(MIN_RADIUS, ppR - 1); cfg.savePortalPreloadRadius(nv); if (pp != null) pp.setRadius(nv); GuiUtils.click(player); refresh(); });

        // Adaptive summary
        int adjusted = 0;
        // Counts online players whose radius modifier is negative, only while the loader exists
        // and is enabled. The tracked count below counts profiles even when the loader is
        // disabled.
        if (al != null && al.isEnabled()) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (al.getRadiusModifier(p) < 0) adjusted++;
            }
        }
        int tracked = (al != null) ? al.getProfiles().size() : 0;
        setItem(33, GuiUtils.item(Material.MAP,
            ChatColor.AQUA + msg("gui-pred-adaptive-info-name"),
            "",
            ChatColor.GRAY + msg("gui-pred-adaptive-info-adjusted") + ChatColor.WHITE + adjusted,
            ChatColor.GRAY + msg("gui-pred-adaptive-info-tracked") + ChatColor.WHITE + tracked), null);

        // ChunkPrefetcher stats
        ChunkPrefetcher pf = plugin.getChunkPrefetcher();
        if (pf != null) {
            Map<String, Object> st = pf.getPrefetchStatistics();
            // The value is cast to Number so any boxed numeric type works, then multiplied by 100
            // for display as a percentage: 0.4567 shows as "45.7%".
            double conf = ((Number) st.get("averageConfidence")).doubleValue() * 100.0;
            setItem(13, GuiUtils.item(Material.COMPASS,
                ChatColor.AQUA + msg("gui-diag-prefetch-name"),
                "",
                ChatColor.GRAY + msg("gui-diag-prefetch-total") + ChatColor.WHITE + st.get("totalPrefetched"),
                ChatColor.GRAY + msg("gui-diag-prefetch-cache") + ChatColor.WHITE + st.get("cacheSize"),
                ChatColor.GRAY + msg("gui-diag-prefetch-tracked") + ChatColor.WHITE + st.get("trackedPlayers"),
                ChatColor.GRAY + msg("gui-diag-prefetch-confidence") + ChatColor.WHITE + df.format(conf) + "%"), null);
        } else {
            setItem(13, GuiUtils.item(Material.BARRIER,
                ChatColor.RED + msg("gui-pred-disabled"),
                "",
                ChatColor.GRAY + msg("gui-pred-disabled-d1")), null);
        }

        // Navigation
        setItem(45, GuiUtils.back(),
            () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }

    /**
     * Builds a radius button shared by both preloaders. The feature name passed in prefixes the
     * item title, and the last two lore lines describe the left and right clicks.
     */
    private ItemStack radiusItem(String feature, int radius) {
        return GuiUtils.item(Material.ENDER_EYE,
            ChatColor.AQUA + feature + " " + msg("gui-pred-radius-suffix"),
            "",
            ChatColor.GRAY + msg("gui-pred-radius-current") + ChatColor.WHITE + radius,
            "",
            ChatColor.DARK_GRAY + "▶ " + msg("gui-pred-radius-left"),
            ChatColor.DARK_GRAY + "▶ " + msg("gui-pred-radius-right"));
    }
}
