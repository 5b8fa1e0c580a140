// Stand-in for Multiverse-Core's world: the alias is kept in the manager's worlds.yml; without one it is the name.
package com.onarandombox.MultiverseCore;

import org.bukkit.World;

import com.onarandombox.MultiverseCore.api.MultiverseWorld;
import com.onarandombox.MultiverseCore.utils.WorldManager;

public class MVWorld implements MultiverseWorld {

    private final WorldManager manager;
    private final World world;

    public MVWorld(WorldManager manager, World world) {
        this.manager = manager;
        this.world = world;
    }

    @Override
    public String getAlias() {
        String alias = manager.getWorldsConfig().getString("worlds." + world.getName() + ".alias", "");
        return alias.isEmpty() ? world.getName() : alias;
    }

    @Override
    public void setAlias(String alias) {
        manager.getWorldsConfig().set("worlds." + world.getName() + ".alias", alias);
        manager.saveWorldsConfig();
    }

    @Override
    public World.Environment getEnvironment() {
        return world.getEnvironment();
    }
}
