// Stand-in for the floodgate plug-in: a player is a Floodgate (Bedrock) player when the stand-in server says he
// connected from a Bedrock client (console `join <player> bedrock`), as real Floodgate learns it from Geyser.
package org.geysermc.floodgate;

import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.InstanceHolder;

import standin.server.SPlayer;

public class SpigotPlugin extends JavaPlugin implements FloodgateApi {

    @Override
    public void onEnable() {
        InstanceHolder.set(this);
    }

    @Override
    public void onDisable() {
        if (InstanceHolder.getApi() == this) InstanceHolder.set(null);
    }

    @Override
    public boolean isFloodgatePlayer(UUID uuid) {
        return getServer().getPlayer(uuid) instanceof SPlayer player && player.bedrock;
    }
}
