// Stand-in for the Folia API (see stubs/): the handle a delayed task receives; ElleNor calls none of its members.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
