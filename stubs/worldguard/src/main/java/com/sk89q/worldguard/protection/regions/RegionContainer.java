// Stand-in for the WorldGuard 7 API: com.sk89q.worldguard.protection.regions.RegionContainer (called members only;
// one in-memory RegionManager per world name).
package com.sk89q.worldguard.protection.regions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

public abstract class RegionContainer {

    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    public RegionManager get(World world) {
        return managers.computeIfAbsent(world.getName(), k -> new RegionManager());
    }
}
