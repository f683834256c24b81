// Stand-in for the Bukkit API (see stubs/): only the members that ElleNor calls.
package org.bukkit.command;

public interface CommandSender {

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
