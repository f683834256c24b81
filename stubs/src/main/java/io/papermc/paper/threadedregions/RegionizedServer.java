// Stand-in for the class by which a plug-in detects Folia (see stubs/): the stand-in server shows it
// to the plug-in only when started with --folia.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
}
