// Stand-in for the spark API: the tick statistics SparkBridge reads.
package me.lucko.spark.api;

import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

public interface Spark {
    DoubleStatistic<StatisticWindow.TicksPerSecond> tps();

    GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt();
}
