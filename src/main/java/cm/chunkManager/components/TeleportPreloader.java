package cm.chunkManager.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Prefetches the chunks around a teleport destination through the
 * {@link ChunkPrefetcher} and, when a ticket manager is set, holds the
 * destination chunks with tickets for a fixed time.
 *
 * Repeated teleports of the same player are collapsed into one preload per
 * cooldown window.
 */
public class TeleportPreloader {

    private static final long COOLDOWN_MS = 3000L;

    private final JavaPlugin plugin;
    private final ChunkPrefetcher prefetcher;

    private ChunkTicketManager tickets;
    private long ticketDurationMs;

    private boolean enabled;
    private int radius;

    private final Map<UUID, Long> cooldowns;

    public TeleportPreloader(JavaPlugin plugin, ChunkPrefetcher prefetcher, int radius) {
        this.plugin = plugin;
        this.prefetcher = prefetcher;
        this.enabled = true;
        this.radius = radius;
        this.cooldowns = new ConcurrentHashMap<>();
    }

    /**
     * Sets the ticket manager used to hold destinations, and how long each
     * ticket lasts (at least one second). Passing null leaves holding off.
     */
    public void useTickets(ChunkTicketManager tickets, int durationSeconds) {
        this.tickets = tickets;
        // Clamped to at least one second before scaling. 0 or a negative value gives 1000 ms, and
        // 30 gives 30000 ms. The 1000L factor makes the product a long.
        this.ticketDurationMs = Math.max(1, durationSeconds) * 1000L;
    }

    /**
     * Adds a "teleport" ticket to the destination chunk and its eight
     * neighbours for the configured duration.
     */
    private void holdDestination(Location destination) {
        if (tickets == null) {
            return;
        }

        // Shifting by 4 turns a block coordinate into a chunk coordinate and rounds toward
        // negative infinity. Block -1 gives chunk -1, and block 33 gives chunk 2.
        int cx = destination.getBlockX() >> 4;
        int cz = destination.getBlockZ() >> 4;

        // Always a 3×3 block of nine tickets, whatever the prefetch radius.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                tickets.addTicket(destination.getWorld(), cx + dx, cz + dz, "teleport", ticketDurationMs);
            }
        }
    }

    public void onTeleport(Player player, Location destination) {
        if (!enabled || destination == null || destination.getWorld() == null) {
            return;
        }

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long lastUse = cooldowns.get(uuid);
        // With a use at t=1000, a teleport at t=3999 is skipped and one at t=4000 proceeds.
        // Skipped teleports do not refresh the timestamp, so they never extend the window.
        if (lastUse != null && now - lastUse < COOLDOWN_MS) {
            return;
        }
        cooldowns.put(uuid, now);

        prefetcher.prefetchArea(destination.getWorld(), destination, radius);
        holdDestination(destination);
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
        // Drops the entry so cooldowns do not accumulate for players who have left.
        cooldowns.remove(uuid);
    }
}
