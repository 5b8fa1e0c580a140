// Stand-in for Dynmap's area marker: the style setters DynmapBridge calls.
package org.dynmap.markers;

public interface AreaMarker extends GenericMarker {
    void setLineStyle(int weight, double opacity, int color);

    void setFillStyle(double opacity, int color);
}
