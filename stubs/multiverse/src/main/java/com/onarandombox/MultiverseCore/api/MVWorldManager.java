// Stand-in for Multiverse-Core 4's world manager API: getMVWorld(World), as WorldSettingsManager calls it.
package com.onarandombox.MultiverseCore.api;

import org.bukkit.World;

public interface MVWorldManager {
    MultiverseWorld getMVWorld(World world);
}
