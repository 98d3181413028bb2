// Stand-in for the Bukkit API: only the members this plugin and the stand-in server call.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Runs asynchronous tasks, each on a thread of its own, so that several run at once. A tick is
 * 50 ms, and a task runs one tick after it is scheduled at the earliest.
 */
public class BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    private final List<Task> tasks = new CopyOnWriteArrayList<>();

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period makes the task repeat every tick here, whereas Bukkit runs such a task
        // only once; a period of 0 becomes 1 tick in both.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /**
     * Cancels every task of the plugin; the server calls it when the plugin is disabled.
     */
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks)
            if (task.plugin == plugin)
                task.cancel();
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled())
            throw new IllegalStateException("A disabled plugin cannot schedule tasks.");
        Task task = new Task(plugin);
        tasks.add(task);
        Thread thread = new Thread(() -> {
            try {
                for (long wait = Math.max(1, delay); task.waitTicks(wait); wait = period) {
                    try {
                        runnable.run();
                    } catch (Throwable ex) {
                        Bukkit.getLogger().log(Level.WARNING, "A task threw an exception.", ex);
                    }
                    if (period < 0)
                        break;
                }
            } finally {
                tasks.remove(task);
            }
        }, "Scheduler thread");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private static final class Task implements BukkitTask {

        private final Plugin plugin;
        private boolean cancelled = false;

        private Task(Plugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public synchronized void cancel() {
            cancelled = true;
            notifyAll();
        }

        /**
         * Waits the given ticks; false when the task is cancelled first.
         */
        private synchronized boolean waitTicks(long ticks) {
            long end = System.currentTimeMillis() + ticks * TICK_MILLIS;
            for (long left = ticks * TICK_MILLIS; !cancelled && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    wait(left);
                } catch (InterruptedException ex) {
                    cancelled = true;
                }
            }
            return !cancelled;
        }
    }
}
