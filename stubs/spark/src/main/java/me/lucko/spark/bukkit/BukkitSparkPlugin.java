// Stand-in for the spark plug-in: like spark on Paper, it hears the server's ServerTickEndEvent every tick. TPS over a
// window counts the ticks of its last seconds, the time between tick ends, each at least 50 ms (a server never runs ahead
// of 20 TPS; the test harness ticks back to back); MSPT is the mean time those ticks spent working (Paper's tick duration).
// Like spark's, the statistics are objects of non-public classes: callers go through the API interfaces.
package me.lucko.spark.bukkit;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import java.lang.reflect.Method;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.SparkProvider;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

public class BukkitSparkPlugin extends JavaPlugin implements Spark, Listener {

    private static final long MIN_TICK = 50_000_000L;
    private final long[] ticks = new long[200]; // nanoseconds between tick ends (10 s at 20 TPS), newest at count - 1
    private final double[] work = new double[200]; // milliseconds each of those ticks worked
    private int count;
    private long last;

    private final DoubleStatistic<StatisticWindow.TicksPerSecond> tps = new DoubleStatistic<>() {
        @Override
        public double poll(StatisticWindow.TicksPerSecond window) {
            double[] w = window(window);
            return w[0] == 0 ? 20.0 : w[0] / (w[2] / 1e9);
        }
    };

    private final GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt = new GenericStatistic<>() {
        @Override
        public DoubleAverageInfo poll(StatisticWindow.MillisPerTick window) {
            double[] w = window(window);
            return new Average(w[0] == 0 ? 0 : w[1] / w[0]);
        }
    };

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        register(this);
    }

    @Override
    public void onDisable() {
        register(null);
    }

    private void register(Spark spark) {
        try {
            Method set = SparkProvider.class.getDeclaredMethod("set", Spark.class);
            set.setAccessible(true);
            set.invoke(null, spark);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @EventHandler
    public synchronized void onTickEnd(ServerTickEndEvent event) {
        long now = System.nanoTime();
        if (last != 0) {
            work[count % work.length] = event.getTickDuration();
            ticks[count++ % ticks.length] = now - last;
        }
        last = now;
    }

    /** {ticks, milliseconds they worked, sum of their lengths floored at 50 ms} over the window's last seconds. */
    private synchronized double[] window(StatisticWindow window) {
        long limit = window.length().toNanos();
        double n = 0, worked = 0, paced = 0;
        for (int i = count - 1; i >= Math.max(0, count - ticks.length) && paced < limit; i--, n++) {
            worked += work[i % work.length];
            paced += Math.max(MIN_TICK, ticks[i % ticks.length]);
        }
        return new double[]{n, worked, paced};
    }

    @Override
    public DoubleStatistic<StatisticWindow.TicksPerSecond> tps() {
        return tps;
    }

    @Override
    public GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt() {
        return mspt;
    }

    private record Average(double mean) implements DoubleAverageInfo {
    }
}
