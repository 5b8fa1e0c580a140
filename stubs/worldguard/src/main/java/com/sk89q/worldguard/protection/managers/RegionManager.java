// Stand-in for the WorldGuard 7 API: com.sk89q.worldguard.protection.managers.RegionManager (called members only;
// in-memory, so its constructor takes none of the real one's storage arguments).
package com.sk89q.worldguard.protection.managers;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public final class RegionManager {

    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    public RegionManager() {
    }

    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }

    public Map<String, ProtectedRegion> getRegions() {
        return Collections.unmodifiableMap(regions);
    }
}
