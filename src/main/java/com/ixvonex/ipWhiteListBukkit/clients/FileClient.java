package com.ixvonex.ipWhiteListBukkit.clients;

import com.ixvonex.ipWhiteListBukkit.IPWhiteListBukkit;
import com.ixvonex.ipWhiteListBukkit.log.Log;

import java.io.File;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Client used for reading the BungeeCord plugin database file.
 */
public class FileClient implements Client{

    /**
     * Stays "" whenever the constructor fails before translation, and ready then stays false.
     */
    private String path = "";
    /**
     * Set true only after every check has passed. Each failure path returns early, so isAllowed
     * denies every player.
     */
    private boolean ready = false;

    /**
     * Initializes a new FileClient instance.
     */
    public FileClient(){
        //Obtains the file path
        String path = IPWhiteListBukkit.getConfiguration().getString("connect.bungeePath");
        //If path is null, the client will not work
        if (path == null){
            //Logging
            Log.severeConsole(Log.LogSource.YML, "Path to data.yml file bungeePath is null!");
            Log.infoConsole(Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_START.getMessage());
            return;
        }
        // translateParentCodes logs its own failure.
        if (!translateParentCodes(path)) return;
        //File object
        File file = new File(this.path);
        //If file does not exist or is not called the data.yml
        if (!file.exists() || !file.getName().equals("data.yml")){
            //Logging
            Log.severeConsole(Log.LogSource.YML, "File data.yml not found by the path (config path: " + path + ", actual: " + this.path + ")!");
            Log.infoConsole(Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_START.getMessage());
            return;
        }
        //Logging
        Log.infoConsole(Log.LogSource.YML, "File data.yml found (config path: " + path + ", actual: " + this.path + ").");
        Log.infoConsole(Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_STARTED.getMessage());
        ready = true;
    }

    //Translates ../s in case of .jar is placed in the udnerlying folders
    private boolean translateParentCodes(String path){
        // The lookup starts at the parent of the data folder, the plugins folder. Each leading
        // "../" climbs one more level: with data folder /srv/mc/plugins/IPWhiteListBukkit,
        // "../../data.yml" gives /srv/data.yml. Paths without a leading "../" are used as given,
        // and relative ones resolve against the working directory.
        try {
            //Gets the parent folder
            File folder = IPWhiteListBukkit.getPlugin().getDataFolder().getAbsoluteFile().getParentFile();
            //Loops in case the path contains ../
            if (path.startsWith("../")){
                while (path.startsWith("../")) {
                    //If error occurred
                    if (folder == null) return false;
                    //Gets the parent of the parent folder
                    folder = folder.getAbsoluteFile().getParentFile();
                    // Removes exactly one "../" per pass.
                    path = path.substring(3);
                }
                //Translates
                //C:\Path/plugins/ - data
                //C:\Path/ - folder
                //../../file.yml
                //file.yml
                //C:\Path/file.yml
                path = path.replace("../", "");
                // Any "../" left later in the path is dropped, not resolved: "x/../data.yml"
                // becomes "x/data.yml".
                this.path = folder.getAbsolutePath() + File.separator + path;
                //Logging
                Log.info(Log.LogSource.YML, "Parent folder codes (../) successfully translated.");
            } else this.path = path;
        } catch (Exception ex) {
            //Error occurred. Client will not work
            Log.severeConsoleWithoutThrowable(Log.LogSource.YML, "Error occurred while translating the parent folder codes (../) in bungeePath!", ex);
            Log.infoConsole(Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_START.getMessage());
            return false;
        }
        return true;
    }

    /**
     * data.yml is read again on every call, so changes written by BungeeCord apply without a
     * reload. If the file is missing, unreadable or has no "registered" list, the result is false.
     */
    @Override
    public boolean isAllowed(UUID uuid){
        //If the client is not ready
        if (!ready) return false;
        //Logging
        Log.info(Log.LogSource.YML, "Data read uuid=" + uuid + " (processing).");
        //Determines whether the registered list contains a given UUID
        boolean registered = YamlConfiguration.loadConfiguration(new File(path)).getStringList("registered").contains(uuid.toString());
        //Logging
        Log.info(Log.LogSource.YML, "Data read uuid=" + uuid + " (finished).");
        return registered;
    }

    @Override
    public boolean isConnected(){
        // Only means data.yml passed the startup checks, not that it still exists.
        return ready;
    }
}
