// Stand-in for the Bukkit API (see stubs/): only the members that ElleNor calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
