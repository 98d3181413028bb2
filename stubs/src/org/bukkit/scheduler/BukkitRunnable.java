// Stand-in for the Bukkit API: only the members this plugin calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * A task that can schedule and cancel itself. Its fields are private and few, so that they never
 * hide the fields of a class that an anonymous subclass is written in.
 */
public abstract class BukkitRunnable implements Runnable {

    private BukkitTask scheduledTask;

    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        if (scheduledTask != null)
            throw new IllegalStateException("The task is already scheduled.");
        scheduledTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
        return scheduledTask;
    }

    public synchronized void cancel() {
        if (scheduledTask == null)
            throw new IllegalStateException("The task is not scheduled yet.");
        scheduledTask.cancel();
    }
}
