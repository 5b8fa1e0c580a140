// Stand-in for Multiverse-Core 4's world API: alias and environment.
package com.onarandombox.MultiverseCore.api;

import org.bukkit.World;

public interface MultiverseWorld {
    String getAlias();

    void setAlias(String alias);

    World.Environment getEnvironment();
}
