// Stand-in for the WorldEdit 7.2 API: com.sk89q.worldedit.world.World (called members only).
package com.sk89q.worldedit.world;

public interface World {

    String getName();
}
