// Stand-in for the Bukkit API: only the members this plugin and the stand-in server call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.Plugin;

/**
 * Base of a plugin's main class; the server creates it, gives it its data folder and enables it.
 */
public abstract class JavaPlugin implements Plugin {

    private File dataFolder;
    private boolean enabled = false;

    /**
     * Called by the server before the plugin is enabled.
     */
    public final void init(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Called by the server; isEnabled is true while onEnable runs and false while onDisable runs.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled)
            return;
        this.enabled = enabled;
        if (enabled)
            onEnable();
        else
            onDisable();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Copies a resource of the plugin into its data folder; an existing file is left alone unless
     * replace is true.
     */
    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);
        // Bukkit logs a warning for an existing file; this returns silently.
        if (target.exists() && !replace)
            return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null)
                throw new IllegalArgumentException("The plugin has no resource " + resourcePath);
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            // Bukkit logs this failure instead of throwing.
            throw new IllegalStateException("Could not save " + resourcePath + " to " + target, ex);
        }
    }
}
