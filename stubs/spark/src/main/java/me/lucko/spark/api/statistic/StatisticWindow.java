// Stand-in for spark's statistic windows: the 10-second windows SparkBridge polls.
package me.lucko.spark.api.statistic;

import java.time.Duration;

public interface StatisticWindow {

    Duration length();

    /**
     * Only the 10-second constant exists here, while spark's enum also has five-second and
     * minute-scale windows.
     */
    enum TicksPerSecond implements StatisticWindow {
        SECONDS_10(Duration.ofSeconds(10));

        private final Duration length;

        TicksPerSecond(Duration length) {
            this.length = length;
        }

        @Override
        public Duration length() {
            return length;
        }
    }

    enum MillisPerTick implements StatisticWindow {
        SECONDS_10(Duration.ofSeconds(10));

        private final Duration length;

        MillisPerTick(Duration length) {
            this.length = length;
        }

        @Override
        public Duration length() {
            return length;
        }
    }
}
