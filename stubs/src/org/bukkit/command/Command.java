// Stand-in for the Bukkit API: only the members this plugin calls.
package org.bukkit.command;

/**
 * A command that a sender runs.
 */
public class Command {
}
