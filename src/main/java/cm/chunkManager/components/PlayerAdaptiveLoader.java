/*
 * Gives each player a chunk-radius adjustment based on their last measured ping and on whether
 * they play through Bedrock. updatePlayer creates or refreshes the profile for a UUID,
 * getRadiusModifier reads it, and onPlayerQuit drops it. A player with no profile, or any player
 * while the loader is disabled, gets 0.
 */
package cm.chunkManager.components;

import cm.chunkManager.hooks.GeyserBridge;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerAdaptiveLoader {

    private final JavaPlugin plugin;
    private boolean enabled;
    private final int pingLow, pingMed, pingHigh;
    private final int geyserReduction;
    private final Map<UUID, PlayerLoadProfile> profiles;

    public PlayerAdaptiveLoader(JavaPlugin plugin, int pingLow, int pingMed, int pingHigh, int geyserReduction) {
        this.plugin = plugin;
        this.enabled = true;
        this.pingLow = pingLow;
        this.pingMed = pingMed;
        this.pingHigh = pingHigh;
        this.geyserReduction = geyserReduction;
        this.profiles = new ConcurrentHashMap<>();
    }

    public int getRadiusModifier(Player player) {
        if (!enabled) return 0;
        PlayerLoadProfile profile = profiles.get(player.getUniqueId());
        if (profile == null) return 0;

        int modifier = 0;
        int ping = profile.lastPing;
        // The bands use strict less-than, so a ping equal to a threshold falls into the next band.
        // With thresholds 100, 200 and 300, a ping of 250 gives -2, and a Bedrock player with
        // geyserReduction 1 ends at -3.
        if (ping < pingLow) {
            modifier = 0;
        } else if (ping < pingMed) {
            modifier = -1;
        } else if (ping < pingHigh) {
            modifier = -2;
        } else {
            modifier = -3;
        }

        if (profile.isBedrockPlayer) {
            modifier -= geyserReduction;
        }

        return modifier;
    }

    public void updatePlayer(Player player) {
        // The profile is created first so that isBedrockPlayer can read its clientBrand in the
        // fallback branch.
        PlayerLoadProfile profile = profiles.computeIfAbsent(player.getUniqueId(),
                PlayerLoadProfile::new);
        profile.lastPing = player.getPing();
        profile.isBedrockPlayer = isBedrockPlayer(player);
    }

    public boolean isBedrockPlayer(Player player) {
        // The cast requires the plugin passed in to be a ChunkManager. With auto-detect on and the
        // bridge available, the bridge alone decides. Otherwise the stored clientBrand is matched
        // case-insensitively, and the default "vanilla" brand gives false.
        if (((cm.chunkManager.ChunkManager) plugin).getConfigManager().isGeyserAutoDetect() && GeyserBridge.isAvailable()) {
            return GeyserBridge.isBedrockPlayer(player.getUniqueId());
        }
        PlayerLoadProfile profile = profiles.get(player.getUniqueId());
        if (profile == null || profile.clientBrand == null) return false;
        String brand = profile.clientBrand.toLowerCase();
        return brand.contains("geyser") || brand.contains("bedrock");
    }

    public void onPlayerQuit(UUID uuid) {
        profiles.remove(uuid);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the internal map itself rather than a copy, so callers see live profiles.
     */
    public Map<UUID, PlayerLoadProfile> getProfiles() {
        return profiles;
    }

    public static class PlayerLoadProfile {
        public final UUID uuid;
        public int lastPing;
        public int radiusModifier;
        public boolean isBedrockPlayer;
        public String clientBrand;

        public PlayerLoadProfile(UUID uuid) {
            this.uuid = uuid;
            this.lastPing = 0;
            this.radiusModifier = 0;
            this.isBedrockPlayer = false;
            this.clientBrand = "vanilla";
        }
    }
}
