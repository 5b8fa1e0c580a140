/*
 * Links the chunk cost tracker to the Dynmap and BlueMap bridges. start() creates whichever bridge
 * is missing, and shutdown() tears both down and nulls them, so a later start() probes again.
 * refresh() takes the topCount most costly chunks and passes them to each bridge that reports
 * itself available.
 */
package cm.chunkManager.hooks;

import cm.chunkManager.components.ChunkCostTracker;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Pushes the top-N hottest chunks to Dynmap and/or BlueMap markers.
 */
public class MapOverlayManager {

    private final JavaPlugin plugin;
    private final ChunkCostTracker costTracker;
    private DynmapBridge dynmap;
    private BluemapBridge bluemap;
    private boolean enabled;
    private int topCount;

    public MapOverlayManager(JavaPlugin plugin, ChunkCostTracker costTracker, boolean enabled, int topCount) {
        this.plugin = plugin;
        this.costTracker = costTracker;
        this.enabled = enabled;
        // Zero or negative counts become 1, so at least one chunk is requested.
        this.topCount = Math.max(1, topCount);

        if (enabled) start();
    }

    public void start() {
        // Only missing bridges are created, so repeated calls keep the existing ones.
        if (dynmap == null) dynmap = new DynmapBridge(plugin);
        if (bluemap == null) bluemap = new BluemapBridge(plugin);
    }

    public void setEnabled(boolean enabled) {
        // Setting the same value again changes nothing, so bridges are not started or torn down
        // twice.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) start();
        else shutdown();
    }

    public void setTopCount(int topCount) {
        this.topCount = Math.max(1, topCount);
    }

    public boolean isEnabled() { return enabled; }

    public boolean isAnyAvailable() {
        return (dynmap != null && dynmap.isAvailable())
            || (bluemap != null && bluemap.isAvailable());
    }

    public void refresh() {
        // Nothing happens unless the overlay is enabled and a cost tracker is present and enabled.
        if (!enabled || costTracker == null || !costTracker.isEnabled()) return;
        List<ChunkCostTracker.ChunkCost> top = costTracker.getTopChunks(topCount);
        // With no costly chunks, only the Dynmap markers are cleared.
        if (top.isEmpty()) {
            if (dynmap != null) dynmap.clear();
            return;
        }

        if (dynmap != null && dynmap.isAvailable()) dynmap.refresh(top);
        if (bluemap != null && bluemap.isAvailable()) bluemap.refresh(top);
    }

    public void shutdown() {
        if (dynmap != null) {
            dynmap.shutdown();
            // Nulling the bridge makes the next start() build and probe a new one.
            dynmap = null;
        }
        if (bluemap != null) {
            bluemap.shutdown();
            bluemap = null;
        }
    }
}
