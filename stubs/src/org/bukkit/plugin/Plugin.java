// Stand-in for the Bukkit API: only the members this plugin calls.
package org.bukkit.plugin;

import java.io.File;

/**
 * A plugin loaded by the server.
 */
public interface Plugin {

    File getDataFolder();

    boolean isEnabled();
}
