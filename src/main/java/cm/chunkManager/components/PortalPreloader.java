/*
 * Preloads chunks around the place a player will reach through a portal. Each portal event first
 * passes a per-player cooldown. It then takes the event's destination, or estimates one from the
 * portal type when that is missing, and asks the ChunkPrefetcher to prefetch an area of the
 * current radius around it.
 */
package cm.chunkManager.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PortalPreloader implements Listener {

    /**
     * Minimum gap in milliseconds between two preloads for the same player.
     */
    private static final long COOLDOWN_MS = 3000;

    private final JavaPlugin plugin;
    private final ChunkPrefetcher prefetcher;
    private boolean enabled;
    private int radius;
    private final Map<UUID, Long> cooldowns;

    public PortalPreloader(JavaPlugin plugin, ChunkPrefetcher prefetcher, int radius) {
        this.plugin = plugin;
        this.prefetcher = prefetcher;
        this.enabled = true;
        this.radius = radius;
        this.cooldowns = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onPortal(PlayerPortalEvent event) {
        if (!enabled) return;
        UUID uuid = event.getPlayer().getUniqueId();
        long now = System.currentTimeMillis();
        Long lastUse = cooldowns.get(uuid);
        if (lastUse != null && (now - lastUse) < COOLDOWN_MS) {
            return;
        }
        // The timestamp is stored before the destination is known, so an event that ends without a
        // prefetch still starts the cooldown.
        cooldowns.put(uuid, now);

        Location from = event.getFrom();
        Location destination = event.getTo();

        if (destination == null) {
            switch (event.getCause()) {
                case NETHER_PORTAL:
                    // Nether portals map coordinates by the 8:1 scale. End portals use the spawn
                    // of the first THE_END world, and other causes leave the destination null.
                    destination = computeNetherDestination(from);
                    break;
                case END_PORTAL:
                    World endWorld = findWorld(World.Environment.THE_END);
                    if (endWorld != null) {
                        destination = endWorld.getSpawnLocation();
                    }
                    break;
                default:
                    break;
            }
        }

        if (destination == null || destination.getWorld() == null) return;

        prefetcher.prefetchArea(destination.getWorld(), destination, radius);
    }

    /**
     * Returns the first world in server order with the given environment, or null when none
     * matches.
     */
    private World findWorld(World.Environment environment) {
        for (World world : plugin.getServer().getWorlds()) {
            if (world.getEnvironment() == environment) {
                return world;
            }
        }
        return null;
    }

    public Location computeNetherDestination(Location from) {
        if (from == null || from.getWorld() == null) {
            return null;
        }
        World.Environment env = from.getWorld().getEnvironment();
        // Only the overworld and the nether are handled. For example, overworld x 800, z -160
        // gives nether x 100, z -20, the reverse multiplies by 8, and Y is kept unchanged. Any
        // other environment yields null.
        if (env == World.Environment.NORMAL) {
            World nether = findWorld(World.Environment.NETHER);
            return nether == null ? null : new Location(nether, from.getX() / 8.0, from.getY(), from.getZ() / 8.0);
        }
        if (env == World.Environment.NETHER) {
            World overworld = findWorld(World.Environment.NORMAL);
            return overworld == null ? null : new Location(overworld, from.getX() * 8.0, from.getY(), from.getZ() * 8.0);
        }
        return null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }

    public void onPlayerQuit(UUID uuid) {
        // Removing the entry keeps the cooldown map from holding players who have left.
        cooldowns.remove(uuid);
    }
}
