// Stand-in for the Bukkit API: only the members this plugin calls.
package org.bukkit.configuration;

import java.util.List;

/**
 * Values looked up by dotted paths such as "connect.socket.port"; a missing value gives null, 0,
 * false or an empty list.
 */
public interface Configuration {

    String getString(String path);

    int getInt(String path);

    boolean getBoolean(String path);

    List<String> getStringList(String path);
}
