// Stand-in for the Bukkit API: only the members this plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;

/**
 * A configuration read from a file; each load replaces what was read before.
 */
public abstract class FileConfiguration implements Configuration {

    private Map<?, ?> root = new LinkedHashMap<>();

    public void load(File file) throws IOException, InvalidConfigurationException {
        root = parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Turns the file's text into nested maps.
     */
    protected abstract Map<?, ?> parse(String contents) throws InvalidConfigurationException;

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map))
                return null;
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    private static boolean isScalar(Object value) {
        return value != null && !(value instanceof Map) && !(value instanceof List);
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        // A section or a list gives null in this stub, unlike Bukkit, whose getString returns
        // toString of any non-null value.
        return isScalar(value) ? value.toString() : null;
    }

    @Override
    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    @Override
    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean && (Boolean) value;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List)
            for (Object element : (List<?>) value)
                if (isScalar(element))
                    list.add(element.toString());
        return list;
    }
}
