/*
 * Runs chunk operations on daemon worker threads that pull from a shared priority queue. Callers
 * submit a ChunkTask through submitTask and get back its future, which a worker completes after
 * running the task's operation. Tasks sort by TaskPriority value and then by creation time. A
 * scheduled thread checks every five seconds and starts one more worker when more than 50 tasks
 * wait, up to maxThreads. Callers, workers and that scheduler share the running flag, the queue
 * and the two counters, and shutdown clears the flag before it cancels queued work and interrupts
 * the pool threads.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkProcessor {
    private final JavaPlugin plugin;
    private final Logger logger;
    private final ThreadPoolExecutor executorService;
    private final ScheduledExecutorService scheduledExecutor;
    private final BlockingQueue<ChunkTask> taskQueue;
    /**
     * Counts workers currently inside task.execute, not workers alive; getActiveThreads reports
     * it.
     */
    private final AtomicInteger activeThreads = new AtomicInteger(0);
    /**
     * Counts worker loops started and not yet ended: spawnWorker raises it and each loop lowers it
     * in its finally block.
     */
    private final AtomicInteger workers = new AtomicInteger(0);
    /**
     * Volatile so worker loops and the scheduler see shutdown without locking.
     */
    private volatile boolean running = true;
    private final int maxThreads;
    private final int coreThreads;

    public ChunkProcessor(JavaPlugin plugin, int coreThreads, int maxThreads) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.coreThreads = coreThreads;
        this.maxThreads = maxThreads;
        this.taskQueue = new PriorityBlockingQueue<>();

        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // Threads from this factory, the scheduler's included, share one counter, so names
                // run ChunkProcessor-1, -2 and so on across both executors; as daemon threads they
                // don't keep the JVM alive.
                Thread thread = new Thread(r, "ChunkProcessor-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        };

        // Core and maximum are both maxThreads and the SynchronousQueue holds no backlog, so each
        // execute hands a worker loop straight to a thread; the real task backlog lives in
        // taskQueue.
        this.executorService = new ThreadPoolExecutor(
                maxThreads,
                maxThreads,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                threadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
        this.executorService.allowCoreThreadTimeOut(false);

        this.scheduledExecutor = Executors.newScheduledThreadPool(1, threadFactory);

        startWorkers();
    }

    private void startWorkers() {
        for (int i = 0; i < coreThreads; i++) {
            spawnWorker();
        }

        // The first check runs 5 seconds after startup, then every 5 seconds.
        scheduledExecutor.scheduleAtFixedRate(this::adjustThreadPool, 5, 5, TimeUnit.SECONDS);
    }

    private boolean spawnWorker() {
        // Returns false once maxThreads loops exist. The count is raised before execute so the
        // check sees the new worker, and lowered again if execute throws.
        if (workers.get() >= maxThreads) return false;

        workers.incrementAndGet();
        try {
            executorService.execute(this::processTaskQueue);
            return true;
        } catch (Exception e) {
            workers.decrementAndGet();
            return false;
        }
    }

    private void processTaskQueue() {
        try {
            while (running && !Thread.currentThread().isInterrupted()) {
                try {
                    // The one-second timeout lets an idle worker recheck running at least once a
                    // second instead of blocking forever.
                    ChunkTask task = taskQueue.poll(1, TimeUnit.SECONDS);
                    if (task != null) {
                        activeThreads.incrementAndGet();
                        try {
                            task.execute();
                        } finally {
                            activeThreads.decrementAndGet();
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag set by shutdownNow and leaves the loop.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    logger.severe("Error processing chunk task: " + e.getMessage());
                }
            }
        } finally {
            // Runs however the loop ends, so the worker count drops as each worker exits.
            workers.decrementAndGet();
        }
    }

    private void adjustThreadPool() {
        if (!running) return;

        // Adds at most one worker per tick. With 120 queued, 4 workers and maxThreads 8, the pool
        // grows to 5, then to 6 five seconds later while the queue stays above 50. Workers are not
        // retired when the queue drains.
        if (taskQueue.size() > 50 && workers.get() < maxThreads) {
            spawnWorker();
        }
    }

    public CompletableFuture<Void> submitTask(Chunk chunk, Consumer<Chunk> operation, TaskPriority priority) {
        ChunkTask task = new ChunkTask(chunk, operation, priority);
        // After shutdown the task is never queued and the caller gets an already cancelled future.
        if (!running) task.getFuture().cancel(false);
        else taskQueue.offer(task);
        return task.getFuture();
    }

    /**
     * Loading skips the queue and its priorities and goes straight to ChunkUtils.
     */
    public CompletableFuture<Chunk> submitLoadTask(World world, int x, int z) {
        return ChunkUtils.getChunkAtAsync(world, x, z, plugin);
    }

    public CompletableFuture<Void> submitUnloadTask(Chunk chunk) {
        // The worker only hands the unload to Scheduler.runGlobal, so the returned future tracks
        // that hand-off and does not wait for the unload itself.
        return submitTask(chunk, c -> Scheduler.runGlobal(plugin, () -> {
            if (c.isLoaded()) c.unload(true);
        }), TaskPriority.LOW);
    }

    public int getQueueSize() {
        return taskQueue.size();
    }

    public int getActiveThreads() {
        return activeThreads.get();
    }

    public void shutdown() {
        running = false;
        // Cancels pending futures so callers waiting on them are released; tasks a worker has
        // already taken still run.
        taskQueue.forEach(task -> task.getFuture().cancel(false));
        taskQueue.clear();

        scheduledExecutor.shutdownNow();
        // Interrupts the workers, whose poll then throws and ends the loop; awaitTermination waits
        // at most 2 seconds and its result is not checked.
        executorService.shutdownNow();

        try {
            executorService.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static class ChunkTask implements Comparable<ChunkTask> {
        private final Chunk chunk;
        private final Consumer<Chunk> operation;
        private final TaskPriority priority;
        private final long timestamp;
        private final CompletableFuture<Void> future;

        public ChunkTask(Chunk chunk, Consumer<Chunk> operation, TaskPriority priority) {
            this.chunk = chunk;
            this.operation = operation;
            this.priority = priority;
            this.timestamp = System.currentTimeMillis();
            this.future = new CompletableFuture<>();
        }

        @Override
        public int compareTo(ChunkTask other) {
            // The lower value sorts first, so CRITICAL (0) runs before LOW (3). Equal priorities
            // fall back to creation time in milliseconds, earlier first.
            int priorityCompare = Integer.compare(this.priority.value, other.priority.value);
            if (priorityCompare != 0) return priorityCompare;
            return Long.compare(this.timestamp, other.timestamp);
        }

        public void execute() {
            try {
                // Exceptions from the operation fail the future instead of reaching the worker
                // loop; a normal return completes it with null.
                operation.accept(chunk);
                future.complete(null);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        }

        public CompletableFuture<Void> getFuture() {
            return future;
        }
    }

    public enum TaskPriority {
        CRITICAL(0),
        HIGH(1),
        NORMAL(2),
        LOW(3);

        private final int value;
        TaskPriority(int value) { this.value = value; }
    }
}
