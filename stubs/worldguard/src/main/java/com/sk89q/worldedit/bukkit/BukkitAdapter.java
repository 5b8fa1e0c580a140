// Stand-in for the WorldEdit 7.2 API: com.sk89q.worldedit.bukkit.BukkitAdapter (called members only).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

public class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        String name = world.getName();
        return () -> name;
    }
}
