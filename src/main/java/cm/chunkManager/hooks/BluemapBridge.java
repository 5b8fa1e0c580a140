/*
 * Draws the highest-cost chunks as coloured boxes on BlueMap web maps, reaching the BlueMap API
 * only through reflection. The constructor registers enable and disable callbacks with BlueMapAPI,
 * and they set or clear the stored API object. When refresh() runs before the API is ready, the
 * list is parked in pendingTop and drawn later by the enable callback. Each refresh builds one
 * marker set per world from the list and puts it on every map of that world under SET_ID. clear()
 * removes that key from every map again.
 */
package cm.chunkManager.hooks;

import cm.chunkManager.components.ChunkCostTracker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reflection-based bridge to BlueMap's API so the plugin keeps compiling if BlueMap
 * is missing on the build classpath. All calls go through
 * java.lang.reflect.Method; if anything is wrong, the bridge disables itself.
 */
public class BluemapBridge {

    /**
     * Serves as the key of the marker set on each map and as the prefix of each marker ID, e.g.
     * chunkmanager.hotchunks.0.
     */
    private static final String SET_ID = "chunkmanager.hotchunks";

    private final JavaPlugin plugin;
    /**
     * Holds the BlueMap API object while it is enabled, or null. It is set and cleared only by the
     * callbacks registered in init().
     */
    private final AtomicReference<Object> apiRef = new AtomicReference<>();
    private volatile boolean available;
    /**
     * Only the most recent list passed to refresh() before the API was ready is kept here; the
     * enable callback draws it once and then drops it.
     */
    private volatile List<ChunkCostTracker.ChunkCost> pendingTop;

    public BluemapBridge(JavaPlugin plugin) {
        this.plugin = plugin;
        init();
    }

    @SuppressWarnings("unchecked")
    private void init() {
        try {
            Plugin bluemap = Bukkit.getPluginManager().getPlugin("BlueMap");
            // Without the BlueMap plugin no callbacks are registered, so available stays false and
            // apiRef stays null for the life of this bridge.
            if (bluemap == null) return;

            Class<?> apiClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            Method onEnable = apiClass.getMethod("onEnable", Consumer.class);
            // Runs when BlueMap enables its API. It stores the API, marks the bridge available and
            // draws any list that was parked while waiting.
            Consumer<Object> enableCb = (api) -> {
                apiRef.set(api);
                available = true;
                plugin.getLogger().info("BlueMap hot-chunk overlay ready.");
                if (pendingTop != null) {
                    refresh(pendingTop);
                    pendingTop = null;
                }
            };
            // A null receiver is used because onEnable is invoked as a static method of
            // BlueMapAPI.
            onEnable.invoke(null, enableCb);

            Method onDisable = apiClass.getMethod("onDisable", Consumer.class);
            Consumer<Object> disableCb = (api) -> {
                available = false;
                apiRef.set(null);
            };
            onDisable.invoke(null, disableCb);
        } catch (Throwable ex) {
            plugin.getLogger().warning("BlueMap hook disabled: " + ex.getMessage());
            available = false;
        }
    }

    public boolean isAvailable() {
        // Both checks must pass, so a disable callback (which clears the API object) makes this
        // false at once.
        return available && apiRef.get() != null;
    }

    public void refresh(List<ChunkCostTracker.ChunkCost> top) {
        Object api = apiRef.get();
        // With no API yet, the list is stored in place of any earlier pending list and drawn later
        // by the enable callback.
        if (api == null) {
            pendingTop = top;
            return;
        }

        try {
            // Lazy-load BlueMap classes once per refresh so errors are caught.
            Class<?> shapeClass = Class.forName("de.bluecolored.bluemap.api.math.Shape");
            Class<?> colorClass = Class.forName("de.bluecolored.bluemap.api.math.Color");
            Class<?> markerSetClass = Class.forName("de.bluecolored.bluemap.api.markers.MarkerSet");
            Class<?> extrudeClass = Class.forName("de.bluecolored.bluemap.api.markers.ExtrudeMarker");

            Method shapeCreateRect = shapeClass.getMethod("createRect",
                double.class, double.class, double.class, double.class);
            Method msBuilder = markerSetClass.getMethod("builder");
            Method extrudeBuilder = extrudeClass.getMethod("builder");

            // Pick the max score for normalisation.
            double max = 0;
            // Scores are normalised against the largest one, e.g. scores 40 and 20 give ratios 1.0
            // and 0.5 for colorFor.
            for (ChunkCostTracker.ChunkCost c : top) if (c.costScore > max) max = c.costScore;
            // Guards against division by zero. If the list is empty or every score is 0 or below,
            // ratios are computed against 1.0.
            if (max <= 0) max = 1.0;

            // Group markers per world to replace once.
            Map<String, List<ChunkCostTracker.ChunkCost>> byWorld = new HashMap<>();
            // Chunks are grouped by world name so that each world receives a single marker set.
            for (ChunkCostTracker.ChunkCost c : top) {
                byWorld.computeIfAbsent(c.worldName, k -> new ArrayList<>()).add(c);
            }

            Method getWorld = api.getClass().getMethod("getWorld", Object.class);

            for (Map.Entry<String, List<ChunkCostTracker.ChunkCost>> e : byWorld.entrySet()) {
                World w = Bukkit.getWorld(e.getKey());
                if (w == null) continue;
                Object bmWorldOpt = getWorld.invoke(api, w);
                // BlueMap's getWorld result is unwrapped as an Optional. Worlds that are not
                // loaded in Bukkit, or that BlueMap does not know, are skipped.
                if (!(bmWorldOpt instanceof Optional<?>)) continue;
                Object bmWorld = ((Optional<?>) bmWorldOpt).orElse(null);
                if (bmWorld == null) continue;

                // A fresh marker set is built for each world on every refresh. Putting it under
                // SET_ID stands in for whatever that key held on each map before.
                Object msb = msBuilder.invoke(null);
                Class<?> msbClass = msb.getClass();
                tryCall(msbClass, msb, "label", String.class, "Hot Chunks");
                tryCallBool(msbClass, msb, "toggleable", true);
                tryCallBool(msbClass, msb, "defaultHidden", false);

                // Build marker set
                Object markerSet = msbClass.getMethod("build").invoke(msb);
                Object markerMap = markerSetClass.getMethod("getMarkers").invoke(markerSet);

                int i = 0;
                for (ChunkCostTracker.ChunkCost cost : e.getValue()) {
                    // Shifting by 4 turns chunk coordinates into block coordinates, e.g. chunk x =
                    // -3 gives block -48, and the box spans -48 to -32.
                    int bx = cost.x << 4, bz = cost.z << 4;
                    Object shape = shapeCreateRect.invoke(null,
                        (double) bx, (double) bz, (double) (bx + 16), (double) (bz + 16));
                    int rgb = colorFor(cost.costScore / max);
                    // Both colours share the RGB from colorFor: the fill is drawn at 0.35 alpha
                    // and the outline at 0.9.
                    Object fill = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                        .newInstance((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 0.35f);
                    Object line = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                        .newInstance((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 0.9f);

                    Object mb = extrudeBuilder.invoke(null);
                    Class<?> mbClass = mb.getClass();
                    tryCall(mbClass, mb, "label", String.class, "Cost " + (int) cost.costScore);
                    // The box is extruded from the world's minimum height up to 64 blocks above
                    // it.
                    mbClass.getMethod("shape", shapeClass, float.class, float.class).invoke(
                        mb, shape, (float) w.getMinHeight(), (float) (w.getMinHeight() + 64));
                    mbClass.getMethod("fillColor", colorClass).invoke(mb, fill);
                    mbClass.getMethod("lineColor", colorClass).invoke(mb, line);
                    tryCallBool(mbClass, mb, "depthTestEnabled", false);
                    Object marker = mbClass.getMethod("build").invoke(mb);
                    // Marker IDs count up from 0 again for each world, since i is reset for every
                    // world entry.
                    markerMap.getClass().getMethod("put", Object.class, Object.class)
                        .invoke(markerMap, SET_ID + "." + (i++), marker);
                }

                // Attach to every map of the world
                for (Object map : (Iterable<?>) bmWorld.getClass().getMethod("getMaps").invoke(bmWorld)) {
                    Object sets = map.getClass().getMethod("getMarkerSets").invoke(map);
                    sets.getClass().getMethod("put", Object.class, Object.class)
                        .invoke(sets, SET_ID, markerSet);
                }
            }
        } catch (Throwable ex) {
            // Any reflective failure stops the rest of this refresh. Worlds handled before the
            // failure keep their new sets.
            plugin.getLogger().warning("BlueMap refresh failed: " + ex.getMessage());
        }
    }

    /**
     * Calls a one-argument builder method if it exists; any failure is swallowed, so a missing
     * method only loses that option.
     */
    private void tryCall(Class<?> cls, Object instance, String name, Class<?> argType, Object arg) {
        try {
            cls.getMethod(name, argType).invoke(instance, arg);
        } catch (Throwable ignored) {
            // optional call; ignored if the method is missing
        }
    }

    /**
     * getMethod matches exact parameter types, so the boxed Boolean signature is tried first and
     * then the primitive boolean one. Failure of both is ignored.
     */
    private void tryCallBool(Class<?> cls, Object instance, String name, boolean value) {
        try {
            cls.getMethod(name, Boolean.class).invoke(instance, value);
        } catch (Throwable ignored) {
            try {
                cls.getMethod(name, boolean.class).invoke(instance, value);
            } catch (Throwable ignored2) {}
        }
    }

    /**
     * Removes the SET_ID marker set from every map of every BlueMap world. It does nothing if the
     * API is not enabled, and it silences errors.
     */
    public void clear() {
        Object api = apiRef.get();
        if (api == null) return;
        try {
            for (Object w : (Iterable<?>) api.getClass().getMethod("getWorlds").invoke(api)) {
                for (Object map : (Iterable<?>) w.getClass().getMethod("getMaps").invoke(w)) {
                    Object sets = map.getClass().getMethod("getMarkerSets").invoke(map);
                    sets.getClass().getMethod("remove", Object.class).invoke(sets, SET_ID);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Clamps the ratio to 0..1, then raises red and lowers green. Blue stays 0: ratio 0 gives
     * 0x00C800 (green), 0.5 gives r=127 and g=100 (0x7F6400), and 1 gives 0xFF0000 (red).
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
