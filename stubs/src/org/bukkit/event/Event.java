// Stand-in for the Bukkit API: only the members this plugin calls.
package org.bukkit.event;

/**
 * Something that happens on the server and is handed to the listeners registered for it.
 */
public abstract class Event {
}
