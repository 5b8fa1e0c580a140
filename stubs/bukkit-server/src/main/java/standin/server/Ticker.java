// Stand-in server: the Bukkit scheduler, driven by the server's ticks (async tasks run on a thread pool).
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Due tasks run in order of due tick, then id. Sync tasks run on the thread that calls heartbeat
 * and async tasks on a daemon pool. A repeating async task is skipped for a period while its last
 * run is still going.
 */
public class Ticker implements BukkitScheduler {
    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    final AtomicInteger asyncRunning = new AtomicInteger();
    final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    Ticker(StandinServer server) { this.server = server; }

    class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long next;
        volatile boolean cancelled, running;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            // Throws IllegalStateException, where CraftBukkit throws IllegalPluginAccessException
            // with this message.
            if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period <= 0 ? -1 : period;
            this.next = server.currentTick + Math.max(0, delay);
        }

        public int getTaskId() { return id; }
        public Plugin getOwner() { return owner; }
        public boolean isSync() { return sync; }
        public boolean isCancelled() { return cancelled; }
        public void cancel() { cancelled = true; }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", t);
            } finally {
                running = false;
            }
        }
    }

    private Task add(Plugin p, Runnable r, boolean sync, long delay, long period) {
        if (server.folia) throw new UnsupportedOperationException(); // as on Folia: plug-ins must use its schedulers
        Task t = new Task(p, r, sync, delay, period);
        synchronized (tasks) {
            tasks.add(t);
        }
        return t;
    }

    /** Runs the tasks due at this tick; tasks added meanwhile wait for the next tick, as in CraftScheduler. */
    void heartbeat(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.next <= tick) due.add(t);
        }
        due.sort(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.next = tick + t.period;
            else t.cancelled = true;
            if (t.sync) {
                t.running = true;
                t.run();
            } else if (!t.running) {
                t.running = true;
                asyncRunning.incrementAndGet();
                async.execute(() -> {
                    try {
                        t.run();
                    } finally {
                        asyncRunning.decrementAndGet();
                    }
                });
            }
        }
    }

    public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, true, 0, -1); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, true, delay, -1); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, true, delay, period == 0 ? 1 : period); }
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, r, false, 0, -1); }
    public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return add(p, r, false, delay, -1); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, false, delay, period == 0 ? 1 : period); }

    public void cancelTask(int taskId) {
        synchronized (tasks) {
            tasks.forEach(t -> { if (t.id == taskId) t.cancel(); });
        }
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.forEach(t -> { if (t.owner == plugin) t.cancel(); });
        }
    }
}
