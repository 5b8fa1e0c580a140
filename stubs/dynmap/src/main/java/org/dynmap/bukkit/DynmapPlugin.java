// Stand-in for the dynmap plug-in: no map rendering, only the marker API (markers printed on the console).
package org.dynmap.bukkit;

import org.bukkit.plugin.java.JavaPlugin;
import org.dynmap.DynmapAPI;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.impl.MarkerAPIImpl;

public class DynmapPlugin extends JavaPlugin implements DynmapAPI {

    private MarkerAPI markerApi;

    @Override
    public void onEnable() {
        markerApi = new MarkerAPIImpl(this);
    }

    @Override
    public void onDisable() {
        markerApi = null;
    }

    @Override
    public MarkerAPI getMarkerAPI() {
        return markerApi;
    }
}
