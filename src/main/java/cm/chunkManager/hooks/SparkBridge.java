/*
 * Reads server TPS and mean MSPT over spark's 10-second window through reflection, with every
 * member static. isAvailable() checks once for the spark plugin and caches the answer. The first
 * getter call runs init(), which resolves the statistic objects, the window constants and the poll
 * methods. Each getter returns -1.0 when spark is missing, a lookup failed or the reflective call
 * throws.
 */
package cm.chunkManager.hooks;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;

/**
 * Lightweight, reflection-based bridge to Spark's TPS / MSPT statistics.
 * Falls back to -1 / -1 if Spark is not installed or its API changed.
 */
public class SparkBridge {

    /**
     * Null means spark has not been checked yet; once set, the answer is kept.
     */
    private static Boolean available;
    private static boolean initDone;
    private static Object tpsStat;
    private static Object msptStat;
    private static Object tpsWindow;
    private static Object msptWindow;
    private static Method tpsPoll;
    private static Method msptPoll;
    private static Method mean;

    public static boolean isAvailable() {
        if (available == null) {
            available = Bukkit.getPluginManager().getPlugin("spark") != null;
        }
        return available;
    }

    private static void init() {
        if (initDone) return;
        // The flag is set before the lookups, so a failed init is never retried.
        initDone = true;
        try {
            Object spark = Class.forName("me.lucko.spark.api.SparkProvider").getMethod("get").invoke(null);
            tpsStat = spark.getClass().getMethod("tps").invoke(spark);
            msptStat = spark.getClass().getMethod("mspt").invoke(spark);

            tpsWindow = Class.forName("me.lucko.spark.api.statistic.StatisticWindow$TicksPerSecond")
                .getField("SECONDS_10").get(null);
            msptWindow = Class.forName("me.lucko.spark.api.statistic.StatisticWindow$MillisPerTick")
                .getField("SECONDS_10").get(null);

            // poll is found by name and parameter count on the statistic interfaces, not by its
            // exact signature.
            if (tpsStat != null) tpsPoll = findPoll(Class.forName("me.lucko.spark.api.statistic.types.DoubleStatistic"));
            if (msptStat != null) {
                msptPoll = findPoll(Class.forName("me.lucko.spark.api.statistic.types.GenericStatistic"));
                mean = Class.forName("me.lucko.spark.api.statistic.misc.DoubleAverageInfo").getMethod("mean");
            }
        } catch (Throwable ex) {
            // Nulling both statistics makes the getters return -1.0 after any lookup failure.
            tpsStat = null;
            msptStat = null;
        }
    }

    /**
     * Returns the first public method named poll that takes one argument, or null if there is
     * none.
     */
    private static Method findPoll(Class<?> type) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals("poll") && m.getParameterCount() == 1) {
                return m;
            }
        }
        return null;
    }

    /**
     * @return TPS over the last 10 seconds, or -1.0 if Spark is unavailable.
     */
    public static double getTps() {
        if (!isAvailable()) return -1.0;
        init();
        try {
            if (tpsStat == null || tpsPoll == null || tpsWindow == null) return -1.0;
            // The Object result is cast to double. A result of another type throws, and the catch
            // below turns that into -1.0.
            return (double) tpsPoll.invoke(tpsStat, tpsWindow);
        } catch (Throwable e) {
            return -1.0;
        }
    }

    /**
     * @return MSPT mean over the last 10 seconds, or -1.0 if unavailable.
     */
    public static double getMspt() {
        if (!isAvailable()) return -1.0;
        init();
        try {
            if (msptStat == null || msptPoll == null || msptWindow == null || mean == null) return -1.0;
            // The MSPT poll yields an averages object, whose mean() gives the value returned.
            Object info = msptPoll.invoke(msptStat, msptWindow);
            if (info == null) return -1.0;
            return (double) mean.invoke(info);
        } catch (Throwable e) {
            return -1.0;
        }
    }
}
