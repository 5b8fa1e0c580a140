/*
 * Draws the highest-cost chunks as area markers in a Dynmap marker set, calling Dynmap's marker
 * API only through reflection. init() runs once from the constructor. It gets the marker API from
 * the dynmap plugin, reuses the SET_ID set or creates it, and marks the bridge available only if a
 * set was obtained. Each refresh() first deletes the markers recorded in activeMarkers, then
 * creates one square per chunk coloured by its share of the top score.
 */
package cm.chunkManager.hooks;

import cm.chunkManager.components.ChunkCostTracker;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reflection-based bridge to Dynmap's marker API so the code compiles even when
 * Dynmap is absent from the build classpath (soft-depend + runtime probe).
 */
public class DynmapBridge {

    private static final String SET_ID = "chunkmanager.hotchunks";

    private final JavaPlugin plugin;
    /**
     * Set only in init(). After a failed probe, refresh() and clear() return at once.
     */
    private boolean available;
    private Object markerApi;
    private Object markerSet;
    /**
     * IDs of the area markers made by the last refresh(), which clear() looks up and deletes.
     */
    private final Set<String> activeMarkers = new HashSet<>();

    public DynmapBridge(JavaPlugin plugin) {
        this.plugin = plugin;
        init();
    }

    private void init() {
        try {
            Plugin dynmap = Bukkit.getPluginManager().getPlugin("dynmap");
            // Dynmap is probed only here, so the bridge can become available only if dynmap is
            // already enabled when it is constructed.
            if (dynmap == null || !dynmap.isEnabled()) return;

            // dynmap exposes it through getMarkerAPI() on the plugin instance.
            Method getApi = dynmap.getClass().getMethod("getMarkerAPI");
            markerApi = getApi.invoke(dynmap);
            if (markerApi == null) return;

            Method getSet = markerApi.getClass().getMethod("getMarkerSet", String.class);
            // A set already registered under SET_ID is reused rather than created again.
            Object existing = getSet.invoke(markerApi, SET_ID);
            if (existing != null) {
                markerSet = existing;
            } else {
                Method create = markerApi.getClass().getMethod("createMarkerSet",
                    String.class, String.class, Set.class, boolean.class);
                markerSet = create.invoke(markerApi, SET_ID, "Hot Chunks", null, false);
            }
            // An API that gives back no set leaves the bridge unavailable without logging a
            // warning.
            available = markerSet != null;
            if (available) {
                plugin.getLogger().info("Dynmap hot-chunk overlay ready.");
            }
        } catch (Throwable ex) {
            plugin.getLogger().warning("Dynmap hook disabled: " + ex.getMessage());
            available = false;
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public void refresh(List<ChunkCostTracker.ChunkCost> top) {
        if (!available) return;
        try {
            // Earlier markers are deleted first, since IDs restart at .0 on every refresh and the
            // previous set would otherwise linger.
            clear();

            double max = 0;
            for (ChunkCostTracker.ChunkCost c : top) {
                if (c.costScore > max) max = c.costScore;
            }
            // Guards against division by zero when the list is empty or no score is above 0.
            if (max <= 0) max = 1.0;

            Method createArea = Class.forName("org.dynmap.markers.MarkerSet").getMethod("createAreaMarker",
                String.class, String.class, boolean.class, String.class,
                double[].class, double[].class, boolean.class);

            int i = 0;
            for (ChunkCostTracker.ChunkCost c : top) {
                int bx = c.x << 4;
                int bz = c.z << 4;
                // The four corners of the chunk in block coordinates, e.g. chunk (2, -1) spans x
                // 32..48 and z -16..0.
                double[] xs = new double[]{bx, bx + 16, bx + 16, bx};
                double[] zs = new double[]{bz, bz, bz + 16, bz + 16};
                String id = SET_ID + "." + (i++);
                // The label shows the whole-number cost and the chunk coordinates, e.g. "Cost 57
                // [2,-1]".
                String label = "Cost " + (int) c.costScore + " [" + c.x + "," + c.z + "]";

                // The chunk's world name is passed through, so one set holds markers for every
                // world.
                Object area = createArea.invoke(markerSet, id, label, false, c.worldName, xs, zs, false);
                // Only markers that were created are styled and recorded for later deletion.
                if (area != null) {
                    int color = colorFor(c.costScore / max);
                    // setFillStyle(double opacity, int color)
                    Method fill = Class.forName("org.dynmap.markers.AreaMarker").getMethod("setFillStyle", double.class, int.class);
                    // Fill opacity is 0.35; the outline is 1 wide at 0.8 opacity, in the same
                    // colour.
                    fill.invoke(area, 0.35, color);
                    Method line = Class.forName("org.dynmap.markers.AreaMarker").getMethod("setLineStyle", int.class, double.class, int.class);
                    line.invoke(area, 1, 0.8, color);
                    activeMarkers.add(id);
                }
            }
        } catch (Throwable ex) {
            plugin.getLogger().warning("Dynmap refresh failed: " + ex.getMessage());
        }
    }

    public void clear() {
        if (!available) return;
        try {
            // Each recorded ID is looked up in the set and deleted through
            // GenericMarker.deleteMarker. IDs the set no longer holds are skipped.
            Method getMarker = Class.forName("org.dynmap.markers.MarkerSet").getMethod("findAreaMarker", String.class);
            for (String id : activeMarkers) {
                Object m = getMarker.invoke(markerSet, id);
                if (m != null) {
                    Class.forName("org.dynmap.markers.GenericMarker").getMethod("deleteMarker").invoke(m);
                }
            }
        } catch (Throwable ignored) {}
        // The record is emptied whether or not every deletion succeeded.
        activeMarkers.clear();
    }

    /**
     * Same scale as the BlueMap bridge: ratio 0 gives green 0x00C800 and 1 gives red 0xFF0000. The
     * packed RGB int goes straight to the style setters.
     */
    private int colorFor(double ratio) {
        ratio = Math.max(0, Math.min(1, ratio));
        int r = (int) (255 * ratio);
        int g = (int) (200 * (1 - ratio));
        return (r << 16) | (g << 8);
    }

    public void shutdown() {
        clear();
    }
}
