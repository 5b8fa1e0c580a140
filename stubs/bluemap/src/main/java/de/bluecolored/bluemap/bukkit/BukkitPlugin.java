// Stand-in for the BlueMap plug-in: no rendering; registers the BlueMap API (firing BlueMapAPI.onEnable listeners)
// on enable and unregisters it (firing onDisable listeners) on disable.
package de.bluecolored.bluemap.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

import de.bluecolored.bluemap.common.api.BlueMapAPIImpl;

public class BukkitPlugin extends JavaPlugin {

    private BlueMapAPIImpl api;

    @Override
    public void onEnable() {
        api = new BlueMapAPIImpl(getLogger());
        if (!api.register()) getLogger().warning("Another BlueMap API instance is already registered");
    }

    @Override
    public void onDisable() {
        if (api != null) api.unregister();
        api = null;
    }
}
