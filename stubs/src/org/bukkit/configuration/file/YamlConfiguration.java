// Stand-in for the Bukkit API: only the members this plugin calls; the YAML is parsed by snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A configuration held in a YAML file.
 */
public class YamlConfiguration extends FileConfiguration {

    /**
     * Loads a file; one that is missing or broken is logged and gives an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            // A missing file is logged here too; Bukkit logs nothing for it.
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return configuration;
    }

    @Override
    protected Map<?, ?> parse(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException(ex);
        }
        if (data == null)
            return new LinkedHashMap<>();
        if (!(data instanceof Map))
            throw new InvalidConfigurationException("The top of the file is not a map.");
        return (Map<?, ?>) data;
    }
}
