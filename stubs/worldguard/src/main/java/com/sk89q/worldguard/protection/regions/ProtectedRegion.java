// Stand-in for the WorldGuard 7 API: com.sk89q.worldguard.protection.regions.ProtectedRegion (called members only).
package com.sk89q.worldguard.protection.regions;

import java.util.Locale;

import com.sk89q.worldedit.math.BlockVector3;

public abstract class ProtectedRegion {

    public static final String GLOBAL_REGION = "__global__";

    private final String id;
    protected BlockVector3 min;
    protected BlockVector3 max;

    ProtectedRegion(String id) {
        this.id = id.trim().toLowerCase(Locale.ROOT); // WorldGuard stores ids in lower case
    }

    public String getId() { return id; }

    public BlockVector3 getMinimumPoint() { return min; }

    public BlockVector3 getMaximumPoint() { return max; }
}
