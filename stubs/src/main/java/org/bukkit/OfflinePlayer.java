// Stand-in for the Bukkit API (see stubs/): only the members that ElleNor calls.
package org.bukkit;

public interface OfflinePlayer {

    boolean isWhitelisted();
}
