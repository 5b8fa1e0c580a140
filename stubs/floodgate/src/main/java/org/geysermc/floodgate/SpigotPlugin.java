// Stand-in for the floodgate plug-in: no Bedrock connections here, so like Floodgate's name prefix for Bedrock
// players (config `username-prefix`, default "."), an online player whose name starts with it is a Bedrock player.
package org.geysermc.floodgate;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.InstanceHolder;

public class SpigotPlugin extends JavaPlugin implements FloodgateApi {

    private String prefix;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        prefix = getConfig().getString("username-prefix", ".");
        InstanceHolder.set(this);
    }

    @Override
    public void onDisable() {
        if (InstanceHolder.getApi() == this) InstanceHolder.set(null);
    }

    @Override
    public boolean isFloodgatePlayer(UUID uuid) {
        Player player = getServer().getPlayer(uuid);
        return player != null && !prefix.isEmpty() && player.getName().startsWith(prefix);
    }
}
