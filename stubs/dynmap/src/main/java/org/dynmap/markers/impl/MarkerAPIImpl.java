// Stand-in for Dynmap's marker store: marker sets and area markers in memory, of non-public classes as in Dynmap. Like Dynmap publishing marker
// updates to its map, changed markers are printed on the console once per tick; deletions at once.
package org.dynmap.markers.impl;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerIcon;
import org.dynmap.markers.MarkerSet;

/**
 * Each change queues its marker, and the first change since the last publish schedules one task
 * for the next tick. That task logs only markers still in their set.
 */
public class MarkerAPIImpl implements MarkerAPI {

    private final Plugin plugin;
    private final Map<String, MarkerSetImpl> sets = new ConcurrentHashMap<>();
    private final Set<AreaMarkerImpl> dirty = new LinkedHashSet<>();

    public MarkerAPIImpl(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public MarkerSet getMarkerSet(String id) {
        return sets.get(id);
    }

    @Override
    public MarkerSet createMarkerSet(String id, String lbl, Set<MarkerIcon> iconlimit, boolean persistent) {
        if (sets.containsKey(id)) return null;
        // The label, icon limit and persistence flag are dropped, whereas Dynmap keeps them on the
        // set.
        MarkerSetImpl set = new MarkerSetImpl(id);
        sets.put(id, set);
        return set;
    }

    private synchronized void changed(AreaMarkerImpl m) {
        if (dirty.isEmpty()) Bukkit.getScheduler().runTask(plugin, this::publish);
        dirty.add(m);
    }

    private synchronized void publish() {
        for (AreaMarkerImpl m : dirty) {
            if (m.set.markers.get(m.id) == m) plugin.getLogger().info("area marker set " + m);
        }
        dirty.clear();
    }

    class MarkerSetImpl implements MarkerSet {
        private final String id;
        private final Map<String, AreaMarkerImpl> markers = new ConcurrentHashMap<>();

        MarkerSetImpl(String id) {
            this.id = id;
        }

        @Override
        public AreaMarker createAreaMarker(String id, String lbl, boolean markup, String world, double[] x, double[] z, boolean persistent) {
            if (markers.containsKey(id) || x.length != z.length) return null;
            // The markup and persistent flags are not kept, unlike on a Dynmap area marker.
            AreaMarkerImpl m = new AreaMarkerImpl(this, id, lbl, world, x.clone(), z.clone());
            markers.put(id, m);
            changed(m);
            return m;
        }

        @Override
        public AreaMarker findAreaMarker(String id) {
            return markers.get(id);
        }
    }

    class AreaMarkerImpl implements AreaMarker {
        private final MarkerSetImpl set;
        private final String id, label, world;
        private final double[] x, z;
        private int lineWeight = 3, lineColor = 0xFF0000, fillColor = 0xFF0000;
        private double lineOpacity = 0.8, fillOpacity = 0.35;

        AreaMarkerImpl(MarkerSetImpl set, String id, String label, String world, double[] x, double[] z) {
            this.set = set;
            this.id = id;
            this.label = label;
            this.world = world;
            this.x = x;
            this.z = z;
        }

        @Override
        public void setLineStyle(int weight, double opacity, int color) {
            lineWeight = weight;
            lineOpacity = opacity;
            lineColor = color;
            changed(this);
        }

        @Override
        public void setFillStyle(double opacity, int color) {
            fillOpacity = opacity;
            fillColor = color;
            changed(this);
        }

        @Override
        public void deleteMarker() {
            if (set.markers.remove(id, this)) plugin.getLogger().info("area marker deleted " + this);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(set.id + "/" + id + " \"" + label + "\" world=" + world + " corners=");
            for (int i = 0; i < x.length; i++) sb.append(i == 0 ? "" : " ").append("(").append(x[i]).append(",").append(z[i]).append(")");
            return sb.append(String.format(Locale.ROOT, " fill=#%06x@%.2f line=#%06x@%.2f weight=%d",
                    fillColor, fillOpacity, lineColor, lineOpacity, lineWeight)).toString();
        }
    }
}
