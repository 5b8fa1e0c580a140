// Stand-in for Dynmap's marker set: the area-marker members DynmapBridge calls.
package org.dynmap.markers;

public interface MarkerSet {
    AreaMarker createAreaMarker(String id, String lbl, boolean markup, String world, double[] x, double[] z, boolean persistent);

    AreaMarker findAreaMarker(String id);
}
