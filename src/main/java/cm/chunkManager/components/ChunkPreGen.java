/*
 * Walks a square spiral of chunks outward from a centre chunk and requests each unloaded one
 * asynchronously, a bounded number per scheduler run, optionally unloading it again once it
 * arrives. start or resume set the spiral state and register tick on a repeating scheduler task.
 * tick advances index, updates the counters, sends a throttled action-bar update, writes progress
 * to pregen.yml every 30 seconds and calls complete once index reaches total. stop and complete
 * delete the saved file, while shutdown writes it so resume can continue from the stored index;
 * only one run can be active at a time.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Pre-generates chunks in an outward square <b>spiral</b> from a centre on a
 * world, so the chunks closest to the centre are generated first.
 *
 * <p>Each tick a bounded number of chunks ({@code chunksPerTick}) are
 * requested asynchronously; generation is paused while the server is
 * lagging. Progress is periodically persisted so a long run can resume after
 * a restart.
 */
public class ChunkPreGen {
    private final ChunkManager plugin;
    /**
     * True from a successful start or resume until stop, shutdown or complete; tick and
     * saveProgress do nothing while it is false, and start and resume refuse to run while it is
     * true.
     */
    private boolean active;
    private World world;
    /**
     * Counts chunks whose load was requested, not confirmed generations; skipped counts spiral
     * positions whose chunk was already loaded when reached.
     */
    private int generated;
    /**
     * Number of spiral positions, (2 * radius + 1) squared; for radius 10 that is 441.
     */
    private int total;
    private int skipped;
    private int chunksPerTick;
    private double tpsThreshold;
    private boolean showActionbar;
    private UUID playerUUID;
    private Scheduler.Handle task;

    // Spiral state: positions are computed from the index on the fly, not pre-materialised.
    private final int[] cursor = new int[2];
    /**
     * Next spiral position to process, 0 being the centre; together with the centre and radius it
     * is all resume needs, because spiralAt recomputes the coordinates from it.
     */
    private int index;
    private int centerX;
    private int centerZ;
    private int radius;
    private final File progressFile;
    private boolean unloadAfterGen;
    /**
     * Wall-clock milliseconds of the last action-bar update and last save; both start at 0, so the
     * first tick after construction sends and saves at once.
     */
    private long lastActionbar;
    private long lastSave;

    public ChunkPreGen(ChunkManager plugin) {
        this.plugin = plugin;
        this.active = false;
        this.progressFile = new File(plugin.getDataFolder(), "pregen.yml");
        loadConfig();
    }

    /**
     * Reads the per-tick budget, lag threshold and action-bar flag from the configuration manager,
     * and the unload flag straight from the plugin config with a default of true; start and resume
     * call it again so a changed config applies to each new run.
     */
    public void loadConfig() {
        ConfigurationManager cfg = plugin.getConfigManager();
        this.chunksPerTick = cfg.getPreGenChunksPerTick();
        this.tpsThreshold = cfg.getPreGenTpsThreshold();
        this.showActionbar = cfg.isPreGenActionbar();
        this.unloadAfterGen = plugin.getConfig().getBoolean("pre-generation.unload-after-generate", true);
    }

    public boolean start(Player initiator, World world, int centerX, int centerZ, int radius) {
        if (active) {
            return false;
        }
        // Keeps total between 9 and 1,002,001 chunks.
        if (radius < 1 || radius > 500) {
            return false; // radius 500 is the hard ceiling
        }

        this.world = world;
        this.playerUUID = initiator.getUniqueId();
        this.generated = 0;
        this.skipped = 0;
        this.index = 0;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.total = spiralSize(radius);

        active = true;
        loadConfig();
        // Repeating tick on the global scheduler.
        task = Scheduler.runGlobalTimer(plugin, this::tick, 1L, 1L);

        Map<String, String> ph = new HashMap<>();
        ph.put("world", world.getName());
        ph.put("total", String.valueOf(total));
        initiator.sendMessage(plugin.getLanguageManager().getMessage("pregen-started", ph));
        return true;
    }

    public void stop() {
        if (!active) {
            return;
        }
        active = false;
        clearSaved(); // explicit stop discards any saved progress
        if (task != null && !task.isCancelled()) {
            task.cancel();
            task = null;
        }
        // The recipient is the initiator, or the player stored in the progress file after a
        // resume; nobody is messaged when that player is offline.
        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null && player.isOnline()) {
            Map<String, String> ph = new HashMap<>();
            ph.put("generated", String.valueOf(generated));
            ph.put("total", String.valueOf(total));
            player.sendMessage(plugin.getLanguageManager().getMessage("pregen-stopped", ph));
        }
    }

    /** Called on disable: persist progress and stop (to resume later). */
    public void shutdown() {
        // Saving must come before active is cleared, because saveProgress returns early for an
        // inactive run.
        if (active) {
            saveProgress();
        }
        if (task != null && !task.isCancelled()) {
            task.cancel();
            task = null;
        }
        active = false;
    }

    public boolean hasSavedProgress() {
        return progressFile.exists();
    }

    /** Summary of a saved run (for the resume prompt). */
    public Map<String, String> getSavedSummary() {
        YamlConfiguration data = YamlConfiguration.loadConfiguration(progressFile);
        Map<String, String> m = new HashMap<>();
        m.put("world", data.getString("world", "?"));
        // Reports generated plus skipped as the generated figure, so the summary counts every
        // spiral position already passed, as the percent in getProgress does.
        m.put("generated", String.valueOf(data.getInt("generated") + data.getInt("skipped")));
        m.put("total", String.valueOf(data.getInt("total")));
        return m;
    }

    /** Resume a previously saved spiral run from where it stopped. */
    public boolean resume(CommandSender sender) {
        if (active) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("pregen-already-running"));
            return false;
        }
        if (!progressFile.exists()) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("pregen-no-saved"));
            return false;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(progressFile);
        // A missing or unknown world name gives null; the stale file is then deleted so it is not
        // offered for resume again.
        World w = Bukkit.getWorld(data.getString("world", ""));
        if (w == null) {
            clearSaved();
            sender.sendMessage(plugin.getLanguageManager().getMessage("pregen-no-saved"));
            return false;
        }
        this.world = w;
        this.centerX = data.getInt("centerX");
        this.centerZ = data.getInt("centerZ");
        this.radius = data.getInt("radius");
        this.generated = data.getInt("generated");
        this.skipped = data.getInt("skipped");
        this.index = data.getInt("index");
        String uuid = data.getString("player");
        this.playerUUID = uuid != null ? UUID.fromString(uuid) : null;
        // total is recomputed from the stored radius rather than read back, so it always matches
        // what spiralAt walks.
        this.total = spiralSize(radius);

        // A saved index at or past the end leaves nothing to do, so the file is removed instead of
        // starting an empty run.
        if (index >= total) {
            clearSaved();
            sender.sendMessage(plugin.getLanguageManager().getMessage("pregen-no-saved"));
            return false;
        }
        active = true;
        loadConfig();
        task = Scheduler.runGlobalTimer(plugin, this::tick, 1L, 1L);
        sender.sendMessage(plugin.getLanguageManager().getMessage("pregen-resumed", getProgress()));
        return true;
    }

    public void saveProgress() {
        if (!active || world == null) {
            return;
        }
        YamlConfiguration data = new YamlConfiguration();
        data.set("world", world.getName());
        data.set("centerX", centerX);
        data.set("centerZ", centerZ);
        data.set("radius", radius);
        // The counters are stored alongside the spiral position so resumed progress figures
        // continue from the same numbers.
        data.set("index", index);
        data.set("generated", generated);
        data.set("skipped", skipped);
        data.set("total", total);
        if (playerUUID != null) {
            data.set("player", playerUUID.toString());
        }
        try {
            data.save(progressFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save pregen progress: " + e.getMessage());
        }
    }

    private void clearSaved() {
        if (progressFile.exists()) {
            progressFile.delete();
        }
    }

    public boolean isActive() {
        return active;
    }

    public Map<String, String> getProgress() {
        Map<String, String> info = new HashMap<>();
        info.put("generated", String.valueOf(generated));
        info.put("total", String.valueOf(total));
        info.put("skipped", String.valueOf(skipped));
        info.put("world", world != null ? world.getName() : "none");
        // Long arithmetic for the product; with total 441 and 220 positions passed this gives
        // 22000 / 441 = 49 percent.
        int percent = total > 0 ? (int) ((generated + skipped) * 100L / total) : 0;
        info.put("percent", String.valueOf(percent));
        return info;
    }

    private void tick() {
        if (!active || world == null) {
            return;
        }

        // Back off while the server is behind.
        double tickTime = plugin.getPerformanceMonitor().getAverageTickTime();
        // Turns the TPS threshold into a per-tick millisecond budget, e.g. 18 gives about 55.6 ms;
        // when the average tick time exceeds it the whole tick is skipped. A threshold of 0 gives
        // an infinite budget in double arithmetic, so it never backs off.
        double maxTickTime = 1000.0 / tpsThreshold;
        if (tickTime > maxTickTime) {
            return;
        }

        int processed = 0;
        // At most chunksPerTick positions are consumed per tick, counting both skipped and
        // requested ones, and the loop stops at the end of the spiral.
        while (processed < chunksPerTick && index < total) {
            spiralAt(centerX, centerZ, index, cursor);
            final int cx = cursor[0];
            final int cz = cursor[1];
            // index moves on before the request is issued, so a position is never processed twice
            // even while its load is still pending.
            index++;

            if (world.isChunkLoaded(cx, cz)) {
                skipped++;
            } else {
                // A local copy keeps the callback unloading in the world the chunk was requested
                // from even if world is reassigned by a later run.
                final World target = world;
                // Request the chunk; once it has generated, release it so a
                // long pre-gen run does not pin the whole world in memory.
                // The unload runs on the chunk's own scheduler.
                final CompletableFuture<Chunk> future = ChunkUtils.getChunkAtAsync(target, cx, cz, plugin);
                future.thenAccept(chunk -> {
                    if (chunk != null && unloadAfterGen) {
                        Scheduler.runAtChunk(plugin, target, cx, cz, () -> {
                            // Unloads with saving only if the chunk is still loaded and the
                            // preload guard does not protect it, so chunks kept loaded for another
                            // purpose stay in memory.
                            if (chunk.isLoaded() && !plugin.getPreloadGuard().isProtected(target, cx, cz)) {
                                chunk.unload(true);
                            }
                        });
                    }
                });
                // Counted as soon as the request is made, before the future completes.
                generated++;
            }
            processed++;
        }

        long now = System.currentTimeMillis();
        if (showActionbar && now - lastActionbar > 1000L) {
            lastActionbar = now;
            sendActionbar();
        }

        if (now - lastSave > 30000L) {
            lastSave = now;
            saveProgress();
        }

        // Completion is checked after the periodic save, which may have written the final index;
        // complete then deletes the file anyway.
        if (index >= total) {
            complete();
        }
    }

    private void sendActionbar() {
        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null && player.isOnline()) {
            String msg = plugin.getLanguageManager().getMessage("pregen-progress", getProgress());
            try {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacy(msg));
            } catch (Exception ignored) {
            }
        }
    }

    private void complete() {
        active = false;
        clearSaved();
        if (task != null && !task.isCancelled()) {
            task.cancel();
            task = null;
        }

        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null && player.isOnline()) {
            Map<String, String> ph = new HashMap<>();
            ph.put("generated", String.valueOf(generated));
            ph.put("world", world.getName());
            player.sendMessage(plugin.getLanguageManager().getMessage("pregen-complete", ph));
        }

        plugin.getLogger().info("Pre-generation complete for " + world.getName()
                + " - Generated: " + generated + ", Skipped: " + skipped);
    }

    // ---- spiral math -------------------------------------------------------

    private static int spiralSize(int radius) {
        int side = 2 * radius + 1;
        return side * side;
    }

    /**
     * Fill {@code out[0..1]} with the chunk (x, z) at spiral {@code index}
     * (0-based: 0 = centre, then one ring at a time walking the perimeter).
     * {@code out} is reused to avoid per-chunk allocation.
     */
    private static void spiralAt(int cx, int cz, int index, int[] out) {
        if (index <= 0) {
            out[0] = cx;
            out[1] = cz;
            return;
        }
        // Ring L holds the positions at Chebyshev distance L; rings below it fill a (2L-1)-wide
        // square, so ring L starts at index (2L-1)^2 and has four legs of 2L cells. Example: index
        // 9 gives layer ceil((sqrt(10)-1)/2) = 2, inner 9, offset 0, leg 0, step 0, i.e. (cx-2,
        // cz-2); index 8 gives layer 1, offset 7, leg 3, step 1, i.e. (cx-1, cz).
        int layer = (int) Math.ceil((Math.sqrt(index + 1.0) - 1.0) / 2.0);
        int inner = (2 * layer - 1) * (2 * layer - 1);
        int offset = index - inner;
        int side = layer * 2;
        // Math.min holds leg to the four sides; within a ring offset / side is already 0 to 3.
        int leg = Math.min(3, offset / side);
        int step = offset - leg * side;
        // Leg 0 runs in +x along z = cz-layer from corner (cx-layer, cz-layer), leg 1 in +z along
        // x = cx+layer, leg 2 in -x along z = cz+layer, leg 3 in -z along x = cx-layer; each leg
        // starts at its own corner, so every corner is visited exactly once.
        switch (leg) {
            case 0 -> { out[0] = cx - layer + step; out[1] = cz - layer; }
            case 1 -> { out[0] = cx + layer; out[1] = cz - layer + step; }
            case 2 -> { out[0] = cx + layer - step; out[1] = cz + layer; }
            default -> { out[0] = cx - layer; out[1] = cz + layer - step; }
        }
    }
}
