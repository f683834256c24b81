// Stand-in for the Bukkit API (see stubs/): only the members that ElleNor calls.
package org.bukkit.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {

    void disablePlugin(JavaPlugin plugin);
}
