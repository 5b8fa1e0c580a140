/*
 * Draws particle outlines of the 3×3 chunks around each player who has turned the view on,
 * coloured by chunk state. A global timer renders every 10 ticks. Each chunk takes its colour from
 * the plugin's ChunkFreezer and SmartUnloader heat, and its edges get dust particles at three
 * heights plus white corner pillars. Particles go only to the viewing player and only within 60
 * blocks of them. toggle, remove and the timer share the viewer set, and rendering drops entries
 * for offline players.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class ChunkVisualizer {
    private final ChunkManager plugin;
    /**
     * A concurrent set lets render remove entries while it iterates and lets toggle run on other
     * threads.
     */
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    private Scheduler.Handle timerHandle;

    private static final Particle.DustOptions RED    = new Particle.DustOptions(Color.fromRGB(255,  60,  60), 1.2f);
    private static final Particle.DustOptions YELLOW = new Particle.DustOptions(Color.fromRGB(255, 200,  40), 1.2f);
    private static final Particle.DustOptions GREEN  = new Particle.DustOptions(Color.fromRGB( 80, 220,  80), 1.2f);
    private static final Particle.DustOptions BLUE   = new Particle.DustOptions(Color.fromRGB( 80, 130, 255), 1.0f);
    private static final Particle.DustOptions CYAN   = new Particle.DustOptions(Color.fromRGB(  0, 255, 255), 1.4f);
    private static final Particle.DustOptions CORNER = new Particle.DustOptions(Color.WHITE, 1.5f);

    public ChunkVisualizer(ChunkManager plugin) {
        this.plugin = plugin;
        start();
    }

    private void start() {
        timerHandle = Scheduler.runGlobalTimer(plugin, this::render, 10L, 10L);
    }

    /**
     * Returns the new state: true when the player now sees borders.
     */
    public boolean toggle(Player player) {
        UUID id = player.getUniqueId();
        if (viewers.contains(id)) {
            viewers.remove(id);
            return false;
        } else {
            viewers.add(id);
            return true;
        }
    }

    public void remove(UUID id) { viewers.remove(id); }
    public boolean isViewing(Player player) { return viewers.contains(player.getUniqueId()); }

    private void render() {
        for (UUID id : viewers) {
            Player player = plugin.getServer().getPlayer(id);
            if (player == null || !player.isOnline()) {
                viewers.remove(id);
                continue;
            }
            // On Folia the player belongs to a region thread, so drawing goes to the player's
            // entity scheduler; elsewhere the timer thread draws directly.
            if (Scheduler.isFolia()) {
                Scheduler.runEntity(plugin, player, () -> drawBorders(player));
            } else {
                drawBorders(player);
            }
        }
    }

    private void drawBorders(Player player) {
        World world = player.getWorld();
        Location loc = player.getLocation();
        // Shifting right by 4 floors the block coordinate to its chunk, so block -1 gives chunk -1
        // and block 17 gives chunk 1.
        int pcx = loc.getBlockX() >> 4;
        int pcz = loc.getBlockZ() >> 4;
        double baseY = loc.getY();

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int cx = pcx + dx;
                int cz = pcz + dz;
                Particle.DustOptions color = getColor(world.getName(), cx, cz);
                drawChunkBorder(player, world, cx, cz, baseY, color);
            }
        }
    }

    private Particle.DustOptions getColor(String worldName, int cx, int cz) {
        ChunkFreezer freezer = plugin.getChunkFreezer();
        // A frozen chunk is cyan whatever its heat. Otherwise heat above 50 is red, above 10
        // yellow, above 1 green and anything else blue, so heat 30 gives yellow and exactly 10
        // gives green.
        if (freezer != null && freezer.isFrozen(worldName, cx, cz)) return CYAN;
        double heat = plugin.getSmartUnloader().getChunkHeat(worldName, cx, cz);
        if (heat > 50) return RED;
        if (heat > 10) return YELLOW;
        return heat > 1 ? GREEN : BLUE;
    }

    private void drawChunkBorder(Player player, World world, int cx, int cz, double baseY, Particle.DustOptions color) {
        // bx and bz are the chunk's lowest block coordinates; adding 16 reaches the next chunk's
        // edge, so neighbouring chunks draw on the same lines.
        int bx = cx << 4;
        int bz = cz << 4;
        Location pLoc = player.getLocation();
        Location point = new Location(world, 0, 0, 0);

        // Border lines at three heights
        for (int layer = -1; layer <= 1; layer++) {
            double y = baseY + layer * 1.5;
            // i takes 0, 2, ..., 16, which is nine points per edge, 36 per layer and 108 per chunk
            // over the three layers.
            for (int i = 0; i <= 16; i += 2) { // step 2 reduces particle count
                spawn(player, pLoc, point, bx + i, y, bz, color);
                spawn(player, pLoc, point, bx + i, y, bz + 16, color);
                spawn(player, pLoc, point, bx, y, bz + i, color);
                spawn(player, pLoc, point, bx + 16, y, bz + i, color);
            }
        }

        // Corner pillars
        for (double vy = baseY - 2; vy <= baseY + 3; vy += 1.0) {
            // vy runs from baseY-2 to baseY+3 in steps of 1, giving six points per corner.
            spawn(player, pLoc, point, bx, vy, bz, CORNER);
            spawn(player, pLoc, point, bx + 16, vy, bz, CORNER);
            spawn(player, pLoc, point, bx, vy, bz + 16, CORNER);
            spawn(player, pLoc, point, bx + 16, vy, bz + 16, CORNER);
        }
    }

    private void spawn(Player player, Location pLoc, Location point, double x, double y, double z, Particle.DustOptions color) {
        double dx = x - pLoc.getX();
        double dy = y - pLoc.getY();
        double dz = z - pLoc.getZ();
        // 3600 is 60 squared, so points more than 60 blocks from the player are skipped without a
        // square root.
        if (dx * dx + dy * dy + dz * dz > 3600) return;
        // One Location is reused for every particle and moved just before each spawn, which avoids
        // an allocation per point.
        point.setX(x); point.setY(y); point.setZ(z);
        // Sent only to this player: one particle with no offset and no speed.
        player.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, color);
    }

    public void shutdown() {
        if (timerHandle != null) timerHandle.cancel();
        viewers.clear();
    }
}
