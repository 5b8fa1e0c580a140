// Stand-in for Dynmap's marker API: the marker-set members DynmapBridge calls.
package org.dynmap.markers;

import java.util.Set;

public interface MarkerAPI {
    MarkerSet getMarkerSet(String id);

    MarkerSet createMarkerSet(String id, String lbl, Set<MarkerIcon> iconlimit, boolean persistent);
}
