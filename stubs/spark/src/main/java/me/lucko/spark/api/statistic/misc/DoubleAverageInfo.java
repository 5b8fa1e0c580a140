// Stand-in for spark's average info over a window: the mean SparkBridge reads.
package me.lucko.spark.api.statistic.misc;

public interface DoubleAverageInfo {
    double mean();
}
