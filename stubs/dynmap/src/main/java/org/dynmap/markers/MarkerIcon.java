// Stand-in for Dynmap's marker icon (only named by MarkerAPI.createMarkerSet's signature).
package org.dynmap.markers;

public interface MarkerIcon {
}
