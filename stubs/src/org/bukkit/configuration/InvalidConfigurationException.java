// Stand-in for the Bukkit API: only the members this plugin calls.
package org.bukkit.configuration;

/**
 * Thrown when a configuration file is not valid YAML or not a map at its top.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
