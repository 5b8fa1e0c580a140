// Stand-in for the WorldGuard 7 API: com.sk89q.worldguard.WorldGuard (called members only).
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

public final class WorldGuard {

    private static final WorldGuard instance = new WorldGuard();
    private volatile WorldGuardPlatform platform;

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return instance;
    }

    public WorldGuardPlatform getPlatform() {
        if (platform == null) throw new NullPointerException("WorldGuard is not enabled, unable to access the platform.");
        return platform;
    }

    /**
     * This stub accepts null, which clears the platform, while WorldGuard's setter rejects null.
     */
    public void setPlatform(WorldGuardPlatform platform) {
        this.platform = platform;
    }
}
