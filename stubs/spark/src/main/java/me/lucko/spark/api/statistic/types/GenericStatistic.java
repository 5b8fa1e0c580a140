// Stand-in for spark's statistic with an object value per window.
package me.lucko.spark.api.statistic.types;

import me.lucko.spark.api.statistic.StatisticWindow;

public interface GenericStatistic<T, W extends Enum<W> & StatisticWindow> {
    T poll(W window);
}
