// Stand-in for BlueMap's API implementation: one map per server world (map id = world name); marker sets put on or
// removed from a map are printed on the console with every marker, as BlueMap would publish them to its web map.
package de.bluecolored.bluemap.common.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.MarkerSet;

/**
 * One map per loaded Bukkit world, named after that world, is made on first lookup; BlueMap
 * instead builds its maps from its configuration.
 */
public class BlueMapAPIImpl extends BlueMapAPI {

    private final Logger log;
    private final Map<String, BlueMapWorldImpl> worlds = new ConcurrentHashMap<>();

    public BlueMapAPIImpl(Logger log) {
        this.log = log;
    }

    public boolean register() {
        return registerInstance(this);
    }

    public boolean unregister() {
        return unregisterInstance(this);
    }

    @Override
    public Collection<BlueMapWorld> getWorlds() {
        List<BlueMapWorld> list = new ArrayList<>();
        for (World w : Bukkit.getWorlds()) getWorld(w).ifPresent(list::add);
        return list;
    }

    @Override
    public Optional<BlueMapWorld> getWorld(Object world) {
        String name = world instanceof World w ? w.getName() : String.valueOf(world);
        if (Bukkit.getWorld(name) == null) return Optional.empty();
        return Optional.of(worlds.computeIfAbsent(name, BlueMapWorldImpl::new));
    }

    public class BlueMapWorldImpl implements BlueMapWorld {
        private final List<BlueMapMap> maps;

        BlueMapWorldImpl(String name) {
            maps = List.of(new BlueMapMapImpl(name));
        }

        @Override
        public Collection<BlueMapMap> getMaps() {
            return maps;
        }
    }

    public class BlueMapMapImpl implements BlueMapMap {
        private final MarkerSets sets;

        BlueMapMapImpl(String world) {
            sets = new MarkerSets(world);
        }

        @Override
        public Map<String, MarkerSet> getMarkerSets() {
            return sets;
        }
    }

    public class MarkerSets extends ConcurrentHashMap<String, MarkerSet> {
        private final String map;

        MarkerSets(String map) {
            this.map = map;
        }

        @Override
        public MarkerSet put(String id, MarkerSet set) {
            MarkerSet old = super.put(id, set);
            // Lines are written only at put time, so markers added to a set after it was put are
            // never printed; BlueMap itself writes no such lines.
            log.info("marker set " + id + " put on map " + map + ": " + set);
            for (Map.Entry<String, Marker> e : set.getMarkers().entrySet())
                log.info("marker " + id + "/" + e.getKey() + " map=" + map + " world=" + map + " " + e.getValue());
            return old;
        }

        @Override
        public MarkerSet remove(Object id) {
            MarkerSet old = super.remove(id);
            if (old != null) log.info("marker set " + id + " removed from map " + map + ": " + old);
            return old;
        }
    }
}
