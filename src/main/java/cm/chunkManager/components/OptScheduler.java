/*
 * Runs a chunk-unload pass at configured times of day. The constructor starts a global timer that
 * calls check every 1200 ticks. check resets the per-day record when the date changes, then
 * compares the current HH:mm with each configured time. The first time that is due and not yet run
 * today goes to runOptimization, and shutdown cancels the timer.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class OptScheduler {

    private final ChunkManager plugin;
    /**
     * Holds the time strings already run on lastResetDate, so each configured time fires at most
     * once per day.
     */
    private final Set<String> executedToday = new HashSet<>();
    private LocalDate lastResetDate;
    private Scheduler.Handle timerHandle;

    public OptScheduler(ChunkManager plugin) {
        this.plugin = plugin;
        this.lastResetDate = LocalDate.now();
        start();
    }

    private void start() {
        timerHandle = Scheduler.runGlobalTimer(plugin, this::check, 20 * 60, 20 * 60);
    }

    private void check() {
        LocalDate today = LocalDate.now();
        if (!today.equals(lastResetDate)) {
            executedToday.clear();
            lastResetDate = today;
        }

        if (!plugin.getConfigManager().isScheduledOptEnabled()) {
            return;
        }

        List<String> times = plugin.getConfigManager().getScheduledOptTimes();
        String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        // At most one scheduled run per check
        for (String time : times) {
            // A second time that is due in the same check stays unrecorded, so a later check picks
            // it up while it is still inside its window.
            if (isDue(time, now) && !executedToday.contains(time)) {
                executedToday.add(time);
                runOptimization();
                return;
            }
        }
    }

    private boolean isDue(String scheduled, String now) {
        if (scheduled.equals(now))
            return true;
        try {
            LocalTime target = LocalTime.parse(scheduled);
            LocalTime current = LocalTime.parse(now);
            // A time is due from its own minute until two minutes after it, so a timer tick that
            // lands late still fires. For example, target 03:00 with now 03:02 gives 2 and is due,
            // while 03:03 gives 3 and is not. Across midnight the difference is negative, so 23:59
            // is not due at 00:01.
            long minutes = Duration.between(target, current).toMinutes();
            return minutes >= 0 && minutes <= 2;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void runOptimization() {
        int target = plugin.getConfigManager().getScheduledOptTarget();
        boolean log = plugin.getConfigManager().isScheduledOptLog();
        Scheduler.runGlobal(plugin, () -> {
            int total = 0;
            for (World world : Bukkit.getWorlds()) {
                if (plugin.isWorldBlacklisted(world))
                    continue;
                // The logged total is the sum of what performSmartUnload returns for each world
                // that is not blacklisted.
                total += plugin.getSmartUnloader().performSmartUnload(world, target);
            }
            if (log) {
                plugin.getLogger().info("Scheduled optimization complete: unloaded " + total + " chunks");
            }
        });
    }

    public void shutdown() {
        if (timerHandle != null) {
            timerHandle.cancel();
        }
    }
}
