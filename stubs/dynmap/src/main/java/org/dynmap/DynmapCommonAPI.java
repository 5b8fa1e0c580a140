// Stand-in for Dynmap's API: only getMarkerAPI(), which DynmapBridge calls on the dynmap plug-in.
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

public interface DynmapCommonAPI {
    MarkerAPI getMarkerAPI();
}
