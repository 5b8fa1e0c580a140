/*
 * Detects Bedrock players by finding, once, either Floodgate's or Geyser's API through reflection
 * and then calling its player check on each query. The first isAvailable call caches the outcome
 * in static fields, so a bridge plugin loaded afterwards is not noticed. Any exception during
 * lookup or call yields false.
 */
package cm.chunkManager.hooks;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;

/**
 * Reflection-based bridge to Floodgate / Geyser: tells whether a player joined from Bedrock.
 * Answers false if neither is installed or their API changed.
 */
public class GeyserBridge {

    private static Boolean available;
    private static Method getApi;
    private static Method check;

    public static boolean isAvailable() {
        if (available == null) {
            // Set to false before probing, so a failed probe is not retried on later calls.
            available = false;
            try {
                // Floodgate is checked first and wins when both are installed.
                if (Bukkit.getPluginManager().getPlugin("floodgate") != null) {
                    Class<?> type = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                    getApi = type.getMethod("getInstance");
                    check = type.getMethod("isFloodgatePlayer", UUID.class);
                } else if (Bukkit.getPluginManager().getPlugin("Geyser-Spigot") != null) {
                    Class<?> type = Class.forName("org.geysermc.geyser.api.GeyserApi");
                    getApi = type.getMethod("api");
                    check = type.getMethod("isBedrockPlayer", UUID.class);
                }
                available = check != null;
            } catch (Throwable ex) {
                check = null;
            }
        }
        return available;
    }

    public static boolean isBedrockPlayer(UUID uuid) {
        if (!isAvailable()) return false;
        try {
            Object api = getApi.invoke(null);
            return api != null && (boolean) check.invoke(api, uuid);
        } catch (Throwable e) {
            return false;
        }
    }
}
