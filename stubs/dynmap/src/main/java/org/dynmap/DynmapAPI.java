// Stand-in for Dynmap's API: the interface the dynmap plug-in implements.
package org.dynmap;

public interface DynmapAPI extends DynmapCommonAPI {
}
