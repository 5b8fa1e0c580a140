/*
 * Maps WorldGuard regions named in a whitelist onto chunk coordinates through each region's
 * bounding box, so a non-rectangular region counts every chunk its box touches. Both methods go
 * through regions, which skips the global region, matches ids ignoring case, and returns an empty
 * list when the world has no region manager or the whitelist is null.
 */
package cm.chunkManager.hooks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.World;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/**
 * Links the WorldGuard 7 API directly; only reached through WgBridge.
 * A region counts when its id is whitelisted (ignoring case); its bounding box decides the chunks it covers.
 */
class WgHook {

    static boolean isChunkInRegion(Chunk chunk, List<String> whitelist) {
        int cx = chunk.getX(), cz = chunk.getZ();
        for (ProtectedRegion region : regions(chunk.getWorld(), whitelist)) {
            // Shifting right by 4 is floor division by 16, so block -1 maps to chunk -1 and block
            // 31 to chunk 1; both ends are inclusive.
            if (cx >= region.getMinimumPoint().getX() >> 4 && cx <= region.getMaximumPoint().getX() >> 4
                    && cz >= region.getMinimumPoint().getZ() >> 4 && cz <= region.getMaximumPoint().getZ() >> 4)
                return true;
        }
        return false;
    }

    static Set<Long> getRegionChunks(World world, List<String> whitelist) {
        Set<Long> chunks = new HashSet<>();
        for (ProtectedRegion region : regions(world, whitelist)) {
            int maxX = region.getMaximumPoint().getX() >> 4, maxZ = region.getMaximumPoint().getZ() >> 4;
            for (int cx = region.getMinimumPoint().getX() >> 4; cx <= maxX; cx++)
                for (int cz = region.getMinimumPoint().getZ() >> 4; cz <= maxZ; cz++)
                    chunks.add(((long) cx << 32) | (cz & 0xffffffffL));
        }
        return chunks;
    }

    private static List<ProtectedRegion> regions(World world, List<String> whitelist) {
        List<ProtectedRegion> found = new ArrayList<>();
        RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(world));
        if (manager == null || whitelist == null) return found;
        for (ProtectedRegion region : manager.getRegions().values()) {
            String id = region.getId();
            if (!id.equalsIgnoreCase(ProtectedRegion.GLOBAL_REGION) && whitelist.stream().anyMatch(id::equalsIgnoreCase))
                found.add(region);
        }
        return found;
    }
}
