// Stand-in for the Bukkit API (Spigot 1.20.4): an entity.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    EntityType getType();
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    Chunk getChunk();
    boolean teleport(Location location);
    boolean isDead();
    boolean isValid();
    void remove();
    boolean isPersistent();
    String getCustomName();
    void setCustomName(String name);
    EntityScheduler getScheduler(); // Paper API
}
