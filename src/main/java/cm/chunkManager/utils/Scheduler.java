package cm.chunkManager.utils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs work on whichever scheduler the running server offers.
 * <p>
 * On Folia the work goes to the matching regionized scheduler; elsewhere it goes to
 * the Bukkit scheduler:
 * <ul>
 *   <li>{@link #runGlobal} — global operations;</li>
 *   <li>{@link #runAtChunk} / {@link #runAtChunkTimer} — per-chunk operations on
 *       the region that owns the chunk;</li>
 *   <li>{@link #runEntity} — per-entity operations on the entity's region;</li>
 *   <li>{@link #runAsync} — off-thread work that never touches the world.</li>
 * </ul>
 * Detection is reflective so the same jar runs on both server families.
 */
public final class Scheduler {

    /**
     * Null means not yet probed; the class check runs once and its result is reused.
     */
    private static Boolean folia = null;

    // Cached so each scheduler flavour is resolved once, not on every call.
    private static Object globalScheduler;
    private static Object asyncScheduler;
    private static Object regionScheduler;
    /**
     * The cache is keyed by a caller-chosen string, not by signature, so each key must always name
     * one method with one parameter list. The two "execute" overloads therefore use separate keys.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    private Scheduler() {}

    /**
     * Resolved lazily, and only the Folia branches call it. Concurrent first calls may both
     * resolve it and both store a result.
     */
    private static Object globalScheduler() throws Exception {
        if (globalScheduler == null) {
            globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
        }
        return globalScheduler;
    }

    private static Object asyncScheduler() throws Exception {
        if (asyncScheduler == null) {
            asyncScheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
        }
        return asyncScheduler;
    }

    private static Object regionScheduler() throws Exception {
        if (regionScheduler == null) {
            regionScheduler = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
        }
        return regionScheduler;
    }

    private static Method method(Object owner, String cacheKey, String name, Class<?>... params) throws Exception {
        Method cached = METHODS.get(cacheKey);
        if (cached == null) {
            cached = owner.getClass().getMethod(name, params);
            // On a race during first use the lookup is stored twice, and the later put replaces
            // the earlier one.
            METHODS.put(cacheKey, cached);
        }
        return cached;
    }

    /** True on Folia, false on ordinary Paper/Spigot. */
    public static boolean isFolia() {
        if (folia == null) {
            try {
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                folia = true;
            } catch (ClassNotFoundException e) {
                folia = false;
            }
        }
        return folia;
    }

    /** Opaque handle over a platform task (Bukkit task on Paper, scheduled task on Folia). */
    public static class Handle {
        private final Object task;

        /**
         * A null task means nothing was scheduled or nothing came back to track.
         */
        Handle(Object task) { this.task = task; }

        public void cancel() {
            // Cancelling an empty handle does nothing.
            if (task == null) return;
            try {
                if (task instanceof BukkitTask bt) bt.cancel();
                else task.getClass().getMethod("cancel").invoke(task);
            } catch (Exception ignored) {
            }
        }

        public boolean isCancelled() {
            // An empty handle always reports cancelled, even when its work was queued, as after
            // runAt on Folia.
            if (task == null) return true;
            try {
                return task instanceof BukkitTask bt
                        ? bt.isCancelled()
                        : (boolean) task.getClass().getMethod("isCancelled").invoke(task);
            } catch (Exception e) {
                // A reflective failure is also reported as cancelled.
                return true;
            }
        }
    }

    /** Runs {@code task} on the global thread. */
    public static Handle runGlobal(JavaPlugin plugin, Runnable task) {
        if (isFolia()) {
            try {
                Object s = globalScheduler();
                // Folia passes the scheduled task to a Consumer; this wrapper drops it and runs
                // the plain Runnable.
                Consumer<Object> c = ignored -> task.run();
                Method m = method(s, "global.run", "run", Plugin.class, Consumer.class);
                return new Handle(m.invoke(s, plugin, c));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia global task failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        return new Handle(Bukkit.getScheduler().runTask(plugin, task));
    }

    /** Runs {@code task} on the global thread after {@code delayTicks}. */
    public static Handle runGlobalLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        if (isFolia()) {
            try {
                Object s = globalScheduler();
                Consumer<Object> c = ignored -> task.run();
                Method m = method(s, "global.runDelayed", "runDelayed", Plugin.class, Consumer.class, long.class);
                // Folia gets a delay of at least 1 tick, while the Bukkit path below passes
                // delayTicks as given.
                return new Handle(m.invoke(s, plugin, c, Math.max(1L, delayTicks)));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia delayed task failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        return new Handle(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
    }

    /** Runs {@code task} repeatedly on the global thread. */
    public static Handle runGlobalTimer(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (isFolia()) {
            try {
                Object s = globalScheduler();
                Consumer<Object> c = ignored -> task.run();
                Method m = method(s, "global.runAtFixedRate", "runAtFixedRate",
                        Plugin.class, Consumer.class, long.class, long.class);
                // Delay and period are raised to at least 1 tick on Folia only.
                return new Handle(m.invoke(s, plugin, c, Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia global timer failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        return new Handle(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }

    /** Runs {@code task} off the main thread, with no world access allowed. */
    public static Handle runAsync(JavaPlugin plugin, Runnable task) {
        if (isFolia()) {
            try {
                Object s = asyncScheduler();
                Consumer<Object> c = ignored -> task.run();
                Method m = method(s, "async.runNow", "runNow", Plugin.class, Consumer.class);
                return new Handle(m.invoke(s, plugin, c));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia async task failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        return new Handle(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
    }

    /** Runs {@code task} off the main thread after {@code delayTicks}, with no world access allowed. */
    public static Handle runAsyncLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        if (isFolia()) {
            try {
                Object s = asyncScheduler();
                Consumer<Object> c = ignored -> task.run();
                // The async scheduler counts time, not ticks, at 50 ms per tick. So 40 ticks
                // become 2000 ms and 0 becomes 1 ms.
                long delayMs = Math.max(1L, delayTicks * 50L);
                Method m = method(s, "async.runDelayed", "runDelayed",
                        Plugin.class, Consumer.class, long.class, TimeUnit.class);
                return new Handle(m.invoke(s, plugin, c, delayMs, TimeUnit.MILLISECONDS));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia async delayed failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        return new Handle(Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delayTicks));
    }

    /** Runs {@code task} repeatedly off the main thread, with no world access allowed. */
    public static Handle runAsyncTimer(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (isFolia()) {
            try {
                Object s = asyncScheduler();
                Consumer<Object> c = ignored -> task.run();
                long delayMs = Math.max(1L, delayTicks * 50L);
                // Example: a 20-tick period becomes 1000 ms.
                long periodMs = Math.max(1L, periodTicks * 50L);
                Method m = method(s, "async.runAtFixedRate", "runAtFixedRate",
                        Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class);
                return new Handle(m.invoke(s, plugin, c, delayMs, periodMs, TimeUnit.MILLISECONDS));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia async timer failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        return new Handle(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks));
    }

    /**
     * Runs {@code task} on the region that owns {@code location}. On Paper this is
     * the ordinary main thread.
     */
    public static Handle runAt(JavaPlugin plugin, Location location, Runnable task) {
        if (isFolia()) {
            try {
                Object s = regionScheduler();
                // This key is kept apart from the chunk overload's because both Folia methods are
                // named execute.
                Method m = method(s, "region.executeLoc", "execute", Plugin.class, Location.class, Runnable.class);
                m.invoke(s, plugin, location, task);
                // execute returns nothing, so the handle is empty. cancel() then does nothing and
                // isCancelled() is true although the task is queued.
                return new Handle(null);
            } catch (Exception e) {
                plugin.getLogger().warning("Folia region task failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        // Off Folia the location is not used, and the task simply goes to the main thread.
        return new Handle(Bukkit.getScheduler().runTask(plugin, task));
    }

    /**
     * Runs {@code task} on the region that owns the chunk {@code chunkX, chunkZ}.
     * Use this for every chunk/world mutation; it runs inline on Paper when already
     * on the main thread, and goes through the scheduler otherwise.
     */
    public static void runAtChunk(JavaPlugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        if (isFolia()) {
            try {
                Object s = regionScheduler();
                Method m = method(s, "region.executeChunk", "execute",
                        Plugin.class, World.class, int.class, int.class, Runnable.class);
                // No handle comes back here and a failure is only logged, so callers cannot tell
                // whether the task will run.
                m.invoke(s, plugin, world, chunkX, chunkZ, task);
            } catch (Exception e) {
                plugin.getLogger().warning("Folia chunk task failed: " + e.getMessage());
            }
            return;
        }
        // On the primary thread the task runs before this method returns, while on Folia or from
        // another thread it runs later. Callers must not depend on either ordering.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Runs {@code task} repeatedly on the region that owns the chunk {@code chunkX, chunkZ}. */
    public static Handle runAtChunkTimer(JavaPlugin plugin, World world, int chunkX, int chunkZ,
                                        Runnable task, long delayTicks, long periodTicks) {
        if (isFolia()) {
            try {
                Object s = regionScheduler();
                Consumer<Object> c = ignored -> task.run();
                Method m = method(s, "region.runAtFixedRate", "runAtFixedRate",
                        Plugin.class, World.class, int.class, int.class, Consumer.class, long.class, long.class);
                return new Handle(m.invoke(s, plugin, world, chunkX, chunkZ, c,
                        Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia region timer failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        // Off Folia the chunk coordinates are ignored, and delay and period are passed on without
        // clamping.
        return new Handle(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }

    /**
     * Runs {@code task} on the region that owns {@code entity}. On Paper this
     * degrades to the main thread.
     */
    public static Handle runEntity(JavaPlugin plugin, Entity entity, Runnable task) {
        if (isFolia()) {
            try {
                // Folia's per-entity scheduler; no callback is given for a retired entity.
                Object entityScheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
                Consumer<Object> c = ignored -> task.run();
                Method m = entityScheduler.getClass().getMethod("run", Plugin.class, Consumer.class, Runnable.class);
                // If the entity scheduler returns null, the handle is empty and reports cancelled.
                return new Handle(m.invoke(entityScheduler, plugin, c, (Runnable) null));
            } catch (Exception e) {
                plugin.getLogger().warning("Folia entity task failed: " + e.getMessage());
                return new Handle(null);
            }
        }
        // Off Folia the entity is not consulted, and the task runs on the main thread.
        return new Handle(Bukkit.getScheduler().runTask(plugin, task));
    }

    /**
     * Cancels the plugin's tasks on Folia's global and async schedulers. On Paper this
     * delegates to {@code BukkitScheduler#cancelTasks}.
     */
    public static void cancelTasks(JavaPlugin plugin) {
        // Only the global and async schedulers are cleared here; region and entity tasks are left
        // running.
        if (isFolia()) {
            try {
                Object gs = globalScheduler();
                method(gs, "global.cancelTasks", "cancelTasks", Plugin.class).invoke(gs, plugin);
                // Both cancels share one try, so a failure on the global scheduler skips the async
                // cancel.
                Object as = asyncScheduler();
                method(as, "async.cancelTasks", "cancelTasks", Plugin.class).invoke(as, plugin);
            } catch (Exception e) {
                plugin.getLogger().warning("Folia cancel tasks failed: " + e.getMessage());
            }
        } else {
            Bukkit.getScheduler().cancelTasks(plugin);
        }
    }
}
