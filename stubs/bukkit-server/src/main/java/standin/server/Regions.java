// Stand-in server: Folia's schedulers. Regions of 32x32 chunks tick separately (each its own tasks and those of the entities
// in it); one whose tick takes longer ("lag <ms> <world> <x> <z>") ticks again only once that time has passed, the others go on.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class Regions {
    private static final int IDLE = 0, RUNNING = 1, DONE = 2, CANCELLED = 3;
    private final StandinServer server;
    public final Global global = new Global();
    public final Chunks region = new Chunks();
    public final Async async = new Async();
    private final Map<String, Region> regions = new ConcurrentHashMap<>();
    private final Set<Entities> entities = ConcurrentHashMap.newKeySet();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Folia Async Scheduler Timer");
        t.setDaemon(true);
        return t;
    });

    Regions(StandinServer server) { this.server = server; }

    public class Task implements ScheduledTask {
        final Plugin owner;
        final Consumer<ScheduledTask> body;
        final long period; // ticks (nanoseconds on the async scheduler); 0: runs once
        final Runnable retired;
        long left;
        volatile int state = IDLE;
        volatile Future<?> timed;

        Task(Plugin owner, Consumer<ScheduledTask> body, long delay, long period, Runnable retired) {
            if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.owner = owner;
            this.body = body;
            this.left = delay;
            this.period = period;
            this.retired = retired;
        }

        public boolean isCancelled() { return state == CANCELLED; }

        public synchronized CancelledState cancel() {
            if (state == CANCELLED) return CancelledState.CANCELLED_ALREADY;
            if (state == DONE) return CancelledState.ALREADY_EXECUTED;
            boolean running = state == RUNNING;
            state = CANCELLED;
            if (timed != null) timed.cancel(false);
            return !running ? CancelledState.CANCELLED_BY_CALLER : period > 0 ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.RUNNING;
        }

        /** One tick of the region (or entity) the task is on; true once the task is finished. */
        boolean tick() {
            if (state == CANCELLED || !owner.isEnabled()) return true;
            if (--left > 0) return false;
            run();
            left = period;
            return period <= 0 || state == CANCELLED;
        }

        void run() {
            synchronized (this) {
                if (state == CANCELLED) return;
                state = RUNNING;
            }
            try {
                body.accept(this);
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task for " + owner.getDescription().getFullName() + " generated an exception", t);
            }
            synchronized (this) {
                if (state == RUNNING) state = period > 0 ? IDLE : DONE;
            }
        }
    }

    /** The tasks of one region, of the global region or of one entity. */
    class Queue {
        final List<Task> tasks = new ArrayList<>();

        Task add(Task t) {
            synchronized (tasks) {
                tasks.add(t);
            }
            return t;
        }

        /** Runs the tasks due at this tick; tasks added meanwhile count from the next one. */
        void tick() {
            List<Task> now;
            synchronized (tasks) {
                now = new ArrayList<>(tasks);
            }
            for (Task t : now) {
                if (t.tick()) synchronized (tasks) {
                    tasks.remove(t);
                }
            }
        }
    }

    class Region extends Queue {
        volatile long lagNanos, busyUntil;
    }

    Region region(World w, int chunkX, int chunkZ) {
        return regions.computeIfAbsent(w.getName() + " " + (chunkX >> 5) + " " + (chunkZ >> 5), k -> new Region());
    }

    /** Each tick of the region holding this chunk takes {@code ms} longer. */
    void lag(World w, int chunkX, int chunkZ, long ms) {
        if (!server.folia) throw new IllegalArgumentException("Regions tick separately only on Folia");
        region(w, chunkX, chunkZ).lagNanos = ms * 1_000_000L;
    }

    /** Every server tick, on the main thread: the global region, then each region not still busy with its last tick. */
    void tick() {
        global.tick();
        Map<Region, List<Entities>> in = new HashMap<>();
        for (Entities e : entities) {
            if (e.retired()) {
                entities.remove(e);
                e.retire();
                continue;
            }
            Location l = e.entity.location;
            in.computeIfAbsent(region(l.getWorld(), l.getBlockX() >> 4, l.getBlockZ() >> 4), k -> new ArrayList<>()).add(e);
        }
        for (Region r : regions.values()) {
            if (System.nanoTime() - r.busyUntil < 0) continue;
            r.tick();
            for (Entities e : in.getOrDefault(r, List.of())) e.tick();
            r.busyUntil = System.nanoTime() + r.lagNanos;
        }
    }

    public class Global extends Queue implements GlobalRegionScheduler {
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return runDelayed(plugin, task, 1); }
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) { return add(new Task(plugin, task, delay, 0, null)); }

        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
            return add(new Task(plugin, task, delay, period, null));
        }

        public void cancelTasks(Plugin plugin) {
            synchronized (tasks) {
                tasks.forEach(t -> { if (t.owner == plugin) t.cancel(); });
            }
        }
    }

    public class Chunks implements RegionScheduler {
        public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
            region(world, chunkX, chunkZ).add(new Task(plugin, t -> run.run(), 1, 0, null));
        }

        public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delay, long period) {
            return region(world, chunkX, chunkZ).add(new Task(plugin, task, delay, period, null));
        }
    }

    /** An entity's scheduler: its tasks run when the region the entity is in at that moment ticks. */
    public class Entities extends Queue implements EntityScheduler {
        final SEntity entity;

        Entities(SEntity entity) { this.entity = entity; }

        boolean retired() { return entity instanceof SPlayer p ? !p.online : entity.dead; }

        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            if (retired()) return null;
            Task t = add(new Task(plugin, task, 1, 0, retired));
            entities.add(this);
            return t;
        }

        /** The entity is gone: its tasks get their retired callbacks instead. */
        void retire() {
            List<Task> left;
            synchronized (tasks) {
                left = new ArrayList<>(tasks);
                tasks.clear();
            }
            for (Task t : left) if (t.retired != null && !t.isCancelled() && t.owner.isEnabled()) t.retired.run();
        }
    }

    /** Runs tasks on the server's async pool; delays and periods are real time. */
    public class Async implements AsyncScheduler {
        private final Set<Task> tasks = ConcurrentHashMap.newKeySet();

        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return start(new Task(plugin, task, 0, 0, null), 0); }

        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            return start(new Task(plugin, task, 0, 0, null), unit.toNanos(delay));
        }

        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
            return start(new Task(plugin, task, 0, unit.toNanos(period), null), unit.toNanos(delay));
        }

        public void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.owner == plugin) t.cancel(); }); }

        private Task start(Task t, long delayNanos) {
            tasks.add(t);
            if (delayNanos <= 0) fire(t);
            else t.timed = timer.schedule(() -> fire(t), delayNanos, TimeUnit.NANOSECONDS);
            return t;
        }

        /** Runs the task now; a repeating one starts again one period after this start (never two runs at once). */
        private void fire(Task t) {
            if (t.isCancelled() || !t.owner.isEnabled()) {
                tasks.remove(t);
                return;
            }
            server.scheduler.asyncRunning.incrementAndGet();
            server.scheduler.async.execute(() -> {
                long began = System.nanoTime();
                try {
                    t.run();
                } finally {
                    server.scheduler.asyncRunning.decrementAndGet();
                }
                if (t.period > 0 && !t.isCancelled()) start(t, began + t.period - System.nanoTime());
                else tasks.remove(t);
            });
        }
    }
}
