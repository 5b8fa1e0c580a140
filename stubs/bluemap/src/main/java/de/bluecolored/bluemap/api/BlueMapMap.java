// Stand-in for BlueMap's map: the marker sets shown on it.
package de.bluecolored.bluemap.api;

import java.util.Map;

import de.bluecolored.bluemap.api.markers.MarkerSet;

public interface BlueMapMap {
    Map<String, MarkerSet> getMarkerSets();
}
