// Stand-in for Dynmap's generic marker: deleteMarker().
package org.dynmap.markers;

public interface GenericMarker {
    void deleteMarker();
}
