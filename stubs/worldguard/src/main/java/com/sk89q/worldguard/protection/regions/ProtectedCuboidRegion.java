// Stand-in for the WorldGuard 7 API: com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion (called members only).
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public class ProtectedCuboidRegion extends ProtectedRegion {

    /**
     * No id check runs here, while WorldGuard throws for an invalid region id.
     */
    public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        super(id);
        min = BlockVector3.at(Math.min(pt1.getX(), pt2.getX()), Math.min(pt1.getY(), pt2.getY()), Math.min(pt1.getZ(), pt2.getZ()));
        max = BlockVector3.at(Math.max(pt1.getX(), pt2.getX()), Math.max(pt1.getY(), pt2.getY()), Math.max(pt1.getZ(), pt2.getZ()));
    }
}
