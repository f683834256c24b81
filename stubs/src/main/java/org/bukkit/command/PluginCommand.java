// Stand-in for the Bukkit API (see stubs/): a plug-in's command, run by the stand-in server.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Calls the executor directly, with no permission test and no usage message on false,
        // unlike Bukkit's PluginCommand.
        return executor.onCommand(sender, this, label, args);
    }

    /**
     * The completer's list; where it gives none, an empty one (a server would offer player names).
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = tabCompleter == null ? null : tabCompleter.onTabComplete(sender, this, alias, args);
        return completions == null ? List.of() : completions;
    }
}
