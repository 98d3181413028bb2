// Stand-in for the Bukkit API: only the members this plugin calls.
package org.bukkit.command;

/**
 * A command that a plugin declares in its plugin.yml and runs through its executor.
 */
public class PluginCommand extends Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /**
     * Hands the command to its executor; false when none is set or it answers false.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
