// Stand-in for BlueMap's world: the maps rendering it.
package de.bluecolored.bluemap.api;

import java.util.Collection;

public interface BlueMapWorld {
    Collection<BlueMapMap> getMaps();
}
