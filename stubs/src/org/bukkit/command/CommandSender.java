// Stand-in for the Bukkit API: only the members this plugin calls.
package org.bukkit.command;

/**
 * Whoever runs a command: the console or a player.
 */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);
}
