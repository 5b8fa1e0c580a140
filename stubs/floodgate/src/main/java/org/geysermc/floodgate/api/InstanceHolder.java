// Stand-in for Floodgate's API holder (the real set() also takes the player link, event bus and injectors).
package org.geysermc.floodgate.api;

public final class InstanceHolder {

    private static FloodgateApi api;

    private InstanceHolder() {
    }

    public static FloodgateApi getApi() {
        return api;
    }

    public static void set(FloodgateApi floodgateApi) {
        api = floodgateApi;
    }
}
