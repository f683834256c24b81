// Stand-in for the Folia API (see stubs/): only the members that ElleNor calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public interface GlobalRegionScheduler {

    void execute(JavaPlugin plugin, Runnable task);

    /**
     * Returns nothing; Folia returns the ScheduledTask.
     */
    void runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, long delayTicks);
}
