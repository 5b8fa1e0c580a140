// Stand-in for the Bukkit API (Spigot 1.20.4): an immutable copy of a chunk's blocks.
package org.bukkit;

public interface ChunkSnapshot {
    int getX();
    int getZ();
    String getWorldName();
    Material getBlockType(int x, int y, int z);
    int getHighestBlockYAt(int x, int z);
}
