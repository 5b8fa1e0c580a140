// Stand-in for Multiverse-Core's world manager: every loaded world is managed (as after Multiverse's first start
// imports them); per-world properties live in plugins/Multiverse-Core/worlds.yml.
package com.onarandombox.MultiverseCore.utils;

import java.io.File;
import java.io.IOException;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import com.onarandombox.MultiverseCore.MVWorld;
import com.onarandombox.MultiverseCore.api.MVWorldManager;
import com.onarandombox.MultiverseCore.api.MultiverseWorld;

public class WorldManager implements MVWorldManager {

    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration worlds;

    public WorldManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "worlds.yml");
        this.worlds = YamlConfiguration.loadConfiguration(file);
    }

    @Override
    public MultiverseWorld getMVWorld(World world) {
        // Each call builds a new MVWorld, unlike Multiverse, which returns the one object it keeps
        // per managed world; copies still agree because the alias lives in worlds.yml.
        return world == null || plugin.getServer().getWorld(world.getName()) == null ? null : new MVWorld(this, world);
    }

    public YamlConfiguration getWorldsConfig() {
        return worlds;
    }

    public void saveWorldsConfig() {
        try {
            worlds.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save worlds.yml: " + e.getMessage());
        }
    }
}
