package cm.chunkManager.hooks;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * Soft-dep bridge for WorldGuard. Shields the caller from NoClassDefFoundError
 * when WorldGuard is absent.
 */
public class WgBridge {

    /**
     * Null until the first check. Plugin presence is cached after that.
     */
    private static Boolean available;

    public static boolean isAvailable() {
        if (available == null) {
            available = Bukkit.getPluginManager().getPlugin("WorldGuard") != null;
        }
        return available;
    }

    /**
     * Returns true if the given chunk is inside at least one whitelisted WorldGuard region.
     * Safe no-op (returns false) when WorldGuard isn't installed.
     */
    public static boolean isChunkProtected(Chunk chunk, List<String> whitelist) {
        if (!isAvailable()) return false;
        try {
            // If WorldGuard classes cannot be loaded here, the NoClassDefFoundError is caught and
            // the chunk counts as unprotected.
            return WgHook.isChunkInRegion(chunk, whitelist);
        } catch (Exception | NoClassDefFoundError ex) {
            return false;
        }
    }

    /**
     * Returns all chunk keys covered by the given whitelisted regions.
     * Returns empty set when WorldGuard isn't installed.
     */
    public static Set<Long> getRegionChunks(World world, List<String> whitelist) {
        // Collections.emptySet() is immutable, so callers must not add to the returned set.
        if (!isAvailable()) return Collections.emptySet();
        try {
            return WgHook.getRegionChunks(world, whitelist);
        } catch (Exception | NoClassDefFoundError ex) {
            return Collections.emptySet();
        }
    }
}
