/*
 * Keeps a name-keyed registry of scheduled task handles for one plugin, so callers can start,
 * replace, query and cancel repeating, one-shot and delayed tasks by name. Each start method
 * schedules through Scheduler and stores the returned handle in a concurrent map, and cancelTask
 * and cancelAllTasks look the handles up there to cancel them.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class TaskManager {

    private final JavaPlugin plugin;
    private final Map<String, Scheduler.Handle> tasks = new ConcurrentHashMap<>();

    public TaskManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void startTask(String name, Runnable task, long delay, long period) {
        // Cancelling first keeps one tracked timer per name; otherwise put would drop the old
        // handle from the map without cancelling it.
        cancelTask(name);
        tasks.put(name, Scheduler.runGlobalTimer(plugin, task, delay, period));
    }

    public void startAsyncTask(String name, Runnable task, long delay, long period) {
        cancelTask(name);
        tasks.put(name, Scheduler.runAsyncTimer(plugin, task, delay, period));
    }

    public void runTask(String name, Runnable task) {
        // No cancelTask here: put replaces any handle already stored under name without cancelling
        // it, and the entry is not removed after the task runs.
        tasks.put(name, Scheduler.runGlobal(plugin, task));
    }

    public void runTaskLater(String name, Runnable task, long delay) {
        cancelTask(name);
        // The wrapped task removes its own entry from the map once it has run.
        Scheduler.Handle handle = Scheduler.runGlobalLater(plugin, () -> {
            task.run();
            // If task.run() throws, this removal is skipped and the entry stays in the map.
            tasks.remove(name);
        }, delay);
        tasks.put(name, handle);
    }

    public void runAsyncTask(String name, Runnable task) {
        tasks.put(name, Scheduler.runAsync(plugin, task));
    }

    public void cancelTask(String name) {
        Scheduler.Handle handle = tasks.get(name);
        // An entry whose handle is already cancelled is left in the map, and isTaskRunning reports
        // it as not running.
        if (handle != null && !handle.isCancelled()) {
            handle.cancel();
            tasks.remove(name);
        }
    }

    public void cancelAllTasks() {
        tasks.values().forEach(handle -> {
            if (handle != null && !handle.isCancelled()) {
                handle.cancel();
            }
        });
        tasks.clear();
        Scheduler.cancelTasks(plugin);
    }

    public boolean isTaskRunning(String name) {
        Scheduler.Handle handle = tasks.get(name);
        return handle != null && !handle.isCancelled();
    }
}
