// Stand-in for spark's statistic with a double value per window.
package me.lucko.spark.api.statistic.types;

import me.lucko.spark.api.statistic.StatisticWindow;

public interface DoubleStatistic<W extends Enum<W> & StatisticWindow> {
    double poll(W window);
}
