// Stand-in for the spark plug-in: like spark's tick hook on Bukkit, a task run every tick measures the time between
// ticks with System.nanoTime. TPS over a window counts the ticks of its last seconds, each tick lasting at least
// 50 ms (a server never runs ahead of 20 TPS; the test harness ticks back to back); MSPT is the mean time
// between ticks (a paced server's idle wait included).
package me.lucko.spark.bukkit;

import java.lang.reflect.Method;

import org.bukkit.plugin.java.JavaPlugin;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.SparkProvider;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

public class BukkitSparkPlugin extends JavaPlugin implements Spark {

    private static final long MIN_TICK = 50_000_000L;
    private final long[] ticks = new long[200]; // nanoseconds between ticks (10 s at 20 TPS), newest at count - 1
    private int count;
    private long last;
    private final Tps tps = new Tps();
    private final Mspt mspt = new Mspt();

    @Override
    public void onEnable() {
        getServer().getScheduler().runTaskTimer(this, this::onTick, 1L, 1L);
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

    private synchronized void onTick() {
        long now = System.nanoTime();
        if (last != 0) ticks[count++ % ticks.length] = now - last;
        last = now;
    }

    /** {ticks, sum of their lengths, sum of their lengths floored at 50 ms} over the window's last seconds. */
    private synchronized double[] window(StatisticWindow window) {
        long limit = window.length().toNanos();
        double n = 0, sum = 0, paced = 0;
        for (int i = count - 1; i >= Math.max(0, count - ticks.length) && paced < limit; i--, n++) {
            long d = ticks[i % ticks.length];
            sum += d;
            paced += Math.max(MIN_TICK, d);
        }
        return new double[]{n, sum, paced};
    }

    @Override
    public DoubleStatistic<StatisticWindow.TicksPerSecond> tps() {
        return tps;
    }

    @Override
    public GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt() {
        return mspt;
    }

    public class Tps implements DoubleStatistic<StatisticWindow.TicksPerSecond> {
        @Override
        public double poll(StatisticWindow.TicksPerSecond window) {
            double[] w = window(window);
            return w[0] == 0 ? 20.0 : w[0] / (w[2] / 1e9);
        }
    }

    public class Mspt implements GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> {
        @Override
        public DoubleAverageInfo poll(StatisticWindow.MillisPerTick window) {
            double[] w = window(window);
            return new Average(w[0] == 0 ? 0 : w[1] / w[0] / 1e6);
        }
    }

    public record Average(double mean) implements DoubleAverageInfo {
    }
}
