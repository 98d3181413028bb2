// Stand-in for the Bukkit API: only the members this plugin calls.
package org.bukkit.scheduler;

/**
 * A scheduled task.
 */
public interface BukkitTask {

    /**
     * Stops the task; a run in progress finishes, no later run starts.
     */
    void cancel();
}
