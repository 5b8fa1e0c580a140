package cm.chunkManager.utils;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chunk helpers that work on Spigot, Paper and Folia.
 * <p>
 * {@code World#getChunkAtAsync(int, int)} is looked up reflectively so the jar loads on
 * every server family; where it is unavailable the chunk is loaded on the global thread.
 */
public final class ChunkUtils {

    /**
     * Null means not yet probed; after the first call the answer is reused.
     */
    private static Boolean paperAvailable = null;
    private static Method getChunkAtAsyncMethod = null;
    private static Method liveTileEntities = null;
    private static boolean liveTileChecked = false;

    private ChunkUtils() {
    }

    /**
     * Detects Paper via its config classes.
     */
    public static boolean isPaperServer() {
        if (paperAvailable == null) {
            try {
                Class.forName("com.destroystokyo.paper.PaperConfig");
                paperAvailable = true;
            } catch (ClassNotFoundException e1) {
                try {
                    Class.forName("io.papermc.paper.configuration.Configuration");
                    paperAvailable = true;
                } catch (ClassNotFoundException e2) {
                    paperAvailable = false;
                }
            }
        }
        return paperAvailable;
    }

    /**
     * Loads a chunk through {@code World#getChunkAtAsync(int, int)} on Paper or Folia.
     * On other servers, or if the reflective call fails, the chunk is loaded
     * synchronously on the global thread instead.
     */
    public static CompletableFuture<Chunk> getChunkAtAsync(World world, int x, int z, JavaPlugin plugin) {
        // Only Paper and Folia are expected to offer getChunkAtAsync, so other servers go straight
        // to the synchronous path.
        if (!isPaperServer() && !Scheduler.isFolia()) {
            return getChunkSync(world, x, z, plugin);
        }
        try {
            if (getChunkAtAsyncMethod == null) {
                getChunkAtAsyncMethod = World.class.getMethod("getChunkAtAsync", int.class, int.class);
            }
            // Any failure here drops to the synchronous load below, whether the method is missing
            // or the call itself throws.
            return (CompletableFuture<Chunk>) getChunkAtAsyncMethod.invoke(world, x, z);
        } catch (Exception e) {
            return getChunkSync(world, x, z, plugin);
        }
    }

    /**
     * Synchronous chunk load completed on the global thread.
     */
    private static CompletableFuture<Chunk> getChunkSync(World world, int x, int z, JavaPlugin plugin) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        // The future completes only when the global task actually runs, so callers must not block
        // the global thread waiting on it.
        Scheduler.runGlobal(plugin, () -> future.complete(world.getChunkAt(x, z)));
        return future;
    }

    /**
     * Loads a chunk asynchronously and runs an optional callback after completion.
     */
    public static void loadChunkAsync(World world, int x, int z, JavaPlugin plugin, Runnable callback) {
        // thenRun fires only on normal completion, so an exceptional future skips the callback.
        // The callback goes back to the global thread because the future may complete on another
        // thread.
        getChunkAtAsync(world, x, z, plugin).thenRun(() -> {
            if (callback != null) {
                Scheduler.runGlobal(plugin, callback);
            }
        });
    }

    /**
     * Counts the block entities currently in a chunk.
     * <p>
     * Uses {@code getTileEntities(boolean)} when the server provides it, otherwise the
     * public {@code getTileEntities()}. Returns 0 if the lookup fails.
     */
    public static int countTileEntities(Chunk chunk) {
        if (!liveTileChecked) {
            // Set before the lookup so the reflective search happens only once. A null method
            // afterwards means getTileEntities() is used.
            liveTileChecked = true;
            try {
                liveTileEntities = Chunk.class.getMethod("getTileEntities", boolean.class);
            } catch (NoSuchMethodException ignored) {
                liveTileEntities = null;
            }
        }
        try {
            if (liveTileEntities != null) {
                return ((Object[]) liveTileEntities.invoke(chunk, false)).length;
            }
            return chunk.getTileEntities().length;
        } catch (Exception e) {
            // A failure reads as 0, the same as a chunk with no block entities.
            return 0;
        }
    }
}
