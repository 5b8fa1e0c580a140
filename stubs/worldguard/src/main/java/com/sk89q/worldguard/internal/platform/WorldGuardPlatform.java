// Stand-in for the WorldGuard 7 API: com.sk89q.worldguard.internal.platform.WorldGuardPlatform (called members only).
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public interface WorldGuardPlatform {

    RegionContainer getRegionContainer();
}
