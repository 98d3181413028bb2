// Stand-in for the Bukkit API: only the members this plugin calls.
package org.bukkit.event;

/**
 * Holds @EventHandler methods.
 */
public interface Listener {
}
