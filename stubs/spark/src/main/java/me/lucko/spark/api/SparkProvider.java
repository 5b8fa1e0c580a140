// Stand-in for spark's API holder; like the real one, the plug-in sets the instance through the private set().
package me.lucko.spark.api;

public final class SparkProvider {

    private static Spark instance;

    private SparkProvider() {
    }

    public static Spark get() {
        Spark spark = instance;
        if (spark == null) throw new IllegalStateException("spark has not loaded yet!");
        return spark;
    }

    static void set(Spark impl) {
        instance = impl;
    }
}
