// Stand-in for the Bukkit API: only the members this plugin calls.
package org.bukkit.command;

/**
 * Runs a command; true means it was used correctly.
 */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
