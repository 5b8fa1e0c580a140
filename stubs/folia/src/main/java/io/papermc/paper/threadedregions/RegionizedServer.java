// Stand-in for Folia: the class plug-ins look up to detect Folia. Its presence puts the stand-in server in Folia mode.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {}
}
