package com.ixvonex.ipWhiteListBukkit;

import com.ixvonex.ipWhiteListBukkit.clients.FileClient;
import com.ixvonex.ipWhiteListBukkit.clients.MySQLClient;
import com.ixvonex.ipWhiteListBukkit.clients.SocketClient;
import com.ixvonex.ipWhiteListBukkit.command.IPWhiteListBukkitCMD;
import com.ixvonex.ipWhiteListBukkit.events.PreLoginEvent;
import com.ixvonex.ipWhiteListBukkit.log.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plugin that allows you to have an IP in your server based on a UUID recorded in BungeeCord IPWhiteList, BungeeCord data.yml or MySQL database.
 */
public class IPWhiteListBukkit extends JavaPlugin implements Listener {

    //Class instance
    private static Plugin plugin;

    /**
     * Enum class containing types of connections.
     */
    public enum ConnectionType{
        /**
         * Constant for BungeeCord data.yml connection.
         */
        YML,
        /**
         * Constant for BungeeCord IPWhiteList connection.
         */
        SOCKET,
        /**
         * Constant for BungeeCord IPWhiteList MySQL connection.
         */
        MYSQL
    }

    /**
     * Created up front so getConfiguration never returns null; if loading below fails it stays
     * empty, and lookups then give false, 0 or null.
     */
    private static FileConfiguration configuration = new YamlConfiguration();
    private static FileClient fileClient;
    private static SocketClient socketClient;
    private static MySQLClient mySQLClient;
    private static Log log;
    private static ConnectionType connectionType;

    @Override
    public void onEnable(){
        //Set plugin instance
        plugin = this;
        //Print out the intro
        System.out.println("[IPWhiteListBukkit] Thank you for downloading IPWhiteListBukkit!");
        //Load config
        File configFile = new File(this.getDataFolder(), "config.yml");
        // On first run the bundled config.yml is copied out; false means an existing file is never
        // overwritten.
        if (!configFile.exists()){
            configFile.getParentFile().mkdirs();
            saveResource("config.yml", false);
        }
        try{
            //Load the configuration
            configuration.load(configFile);
        } catch (IOException | InvalidConfigurationException e){
            // A load error is only printed and enabling goes on, so every later lookup sees
            // missing keys instead of stopping the plugin.
            e.printStackTrace();
        }
        //Create a logger
        log = new Log();
        //Initialize the logger instance
        log.initializeInstance();
        //If logging enabled
        if (configuration.getBoolean("log.enabled")){
            //Get and create a logs folder
            File logsFolder = new File(this.getDataFolder(), "logs");
            // Each enable starts a new log file named by the start time, to the second, so files
            // from earlier runs are kept.
            if (!logsFolder.exists()) logsFolder.mkdir();
            //Load the logger
            log.load(logsFolder.getAbsolutePath() + "/" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".log");
        }
        //Print out enabling message
        Log.info(Log.LogSource.GENERAL, "Enabling IPWhiteListBukkit...");
        Log.info(Log.LogSource.GENERAL, "Registering listeners and commands.");
        //Register event
        Bukkit.getPluginManager().registerEvents(new PreLoginEvent(), this);
        //Register command
        Bukkit.getPluginCommand("ipWhiteListBukkit").setExecutor(new IPWhiteListBukkitCMD());
        // Both command names get their own executor instance.
        Bukkit.getPluginCommand("ipwlb").setExecutor(new IPWhiteListBukkitCMD());
        //Try to get the connection type from config
        try{
            // valueOf is case-sensitive, hence toUpperCase: "mysql" becomes MYSQL. A missing key
            // gives null and toUpperCase throws, which the catch handles like an unknown name.
            connectionType = ConnectionType.valueOf(configuration.getString("connect.type").toUpperCase());
            Log.infoConsole(Log.LogSource.GENERAL, "Using " + connectionType + " connection type.");
        } catch (Exception ex){
            //ConnectionType not found, using YML
            Log.warnConsole(Log.LogSource.GENERAL, "Connection type was not found or is invalid! Using YML connection type.");
            // Fallback, so connectionType is never null after this block.
            connectionType = ConnectionType.YML;
        }
        //Initialize connectoin
        switch (connectionType){
            // Only the client for the chosen type is created. The other two getters return null
            // for the whole run, so callers must check getConnectionType first.
            case YML:
                //Initialize a yml client
                fileClient = new FileClient();
                break;
            case SOCKET:
                //Initialize the socket client
                socketClient = new SocketClient();
                //Connect to BungeeCord
                socketClient.connect();
                break;
            // connect() returns at once; the connection itself is made on an async task, so
            // enabling finishes before MySQL is connected.
            case MYSQL:
                //Initialize the MySQL client
                mySQLClient = new MySQLClient();
                //Connect to MySQL server
                mySQLClient.connect();
                break;
        }
        Log.info(Log.LogSource.GENERAL, "Finished enabling IPWhiteListBukkit.");
    }

    /**
     * Only clients that were created are disconnected; false stops them from reconnecting during
     * shutdown.
     */
    @Override
    public void onDisable(){
        //Disabling
        Log.info(Log.LogSource.GENERAL, "Disabling IPWhiteListBukkit...");
        //If socketClient is not null, disconnect it
        if (socketClient != null) socketClient.disconnect(false);
        //If mySQLClient is not null, disconnect it
        if (mySQLClient != null) mySQLClient.disconnect(false);
        Log.info(Log.LogSource.GENERAL, "Finished disabling IPWhiteListBukkit.");
    }

    /**
     * Runs reload command on the connection.
     *
     * @param sender Sender of the command
     */
    public static synchronized void runCommand(CommandSender sender){
        // Static synchronized, so two reload commands cannot interleave. config.yml is not re-read
        // from disk here. The type chosen at enable is kept, even if connect.type has changed.
        Log.info(Log.LogSource.GENERAL, "Reloading the connection...");
        if (connectionType == ConnectionType.YML){
            //Create a new instance of file client
            fileClient = new FileClient();
        } else if (connectionType == ConnectionType.SOCKET){
            //Reload the config of socket connection
            socketClient.reload();
            //If socketClient is connected, disconnect and reconnect
            if (socketClient.isConnected()) socketClient.disconnect(true);
        } else {
            //Similar to socket client
            mySQLClient.reload();
            // If the client is not connected, nothing reconnects it here. A retry already
            // scheduled picks up the new settings because connect() reads the fields when it runs.
            if (mySQLClient.isConnected()) mySQLClient.disconnect(true);
        }
        Log.info(Log.LogSource.GENERAL, "Connection reloaded.");
        //Send message
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', configuration.getString("command.connectionReload")));
    }

    /**
     * Gets the file client instance.
     *
     * @return FileClient instance
     */
    public static FileClient getFileClient(){
        return fileClient;
    }

    /**
     * Gets the MySQL client instance.
     *
     * @return MySQLClient instance
     */
    public static MySQLClient getMySQLClient(){
        return mySQLClient;
    }

    /**
     * Gets the socket client instance.
     *
     * @return SocketClient instance
     */
    public static SocketClient getSocketClient(){
        return socketClient;
    }

    /**
     * Gets the logger instance.
     *
     * @return Plugin logger
     */
    public static Log getLog(){
        return log;
    }

    /**
     * Gets the current connection type.
     *
     * @return Current connection type
     */
    public static ConnectionType getConnectionType(){
        return connectionType;
    }

    /**
     * Gets the plugin instance.
     *
     * @return Plugin instance
     */
    public static Plugin getPlugin(){
        return plugin;
    }

    /**
     * Gets the plugin configuration.
     *
     * @return Plugin configuration
     */
    public static FileConfiguration getConfiguration(){
        return configuration;
    }
}
