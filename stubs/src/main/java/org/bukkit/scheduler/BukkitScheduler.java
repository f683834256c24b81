// Stand-in for the Bukkit API (see stubs/): only the members that ElleNor calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {

    /**
     * Returns nothing; Bukkit returns a BukkitTask.
     */
    void runTask(JavaPlugin plugin, Runnable task);

    void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks);
}
