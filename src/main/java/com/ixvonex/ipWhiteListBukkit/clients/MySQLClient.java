package com.ixvonex.ipWhiteListBukkit.clients;

import com.ixvonex.ipWhiteListBukkit.IPWhiteListBukkit;
import com.ixvonex.ipWhiteListBukkit.log.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.Configuration;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Client used for reading the BungeeCord IPWhiteList data from MySQL database.
 */
public class MySQLClient implements Client{

    private Connection connection;
    private String host, port, database, username, password, table;
    private boolean useSSL;
    private int reconnect, waitRead;
    /**
     * Set true only after getConnection succeeds; cleared by disconnect and checkException.
     */
    private boolean connected = false;
    private ConnectionKeeper connectionKeeper;

    /**
     * Initializes a new MySQLClient instance.
     */
    public MySQLClient(){
        //Reload
        reload();
    }

    /**
     * Reloads the connection data from config.
     */
    public void reload(){
        //Load the config.yml
        Configuration config = IPWhiteListBukkit.getConfiguration();
        //Load the data from config.yml
        host = config.getString("connect.mysql.host");
        port = config.getString("connect.mysql.port");
        database = config.getString("connect.mysql.database");
        username = config.getString("connect.mysql.username");
        password = config.getString("connect.mysql.password");
        useSSL = config.getBoolean("connect.mysql.useSSL");
        // reconnect is in seconds and is turned into ticks later (×20). waitRead is passed to
        // Thread.sleep, so it is read as milliseconds.
        reconnect = config.getInt("connect.mysql.reconnect");
        waitRead = config.getInt("connect.mysql.waitRead");
        table = config.getString("connect.mysql.table");
        //If wait before reading is smaller than 0s
        if (waitRead < 0){
            // 0 means isAllowed skips the sleep.
            waitRead = 0;
            //Log
            Log.warn(Log.LogSource.MYSQL, "Wait before reading timeout is smaller than 0s! Using value 0s for instant reading.");
        }
        //If reconnect delay is smaller than 0s
        if (reconnect < 0) {
            // 0 schedules the retry for the next tick.
            reconnect = 0;
            //Log
            Log.warn(Log.LogSource.MYSQL, "Reconnect delay is smaller than 0s! Using value 0s for instant reconnecting.");
        }
        Log.info(Log.LogSource.MYSQL, "Connection data loaded.");
    }

    /**
     * Enables the client, connects to the database server.
     */
    public synchronized void connect(){
        //If the client is already connected
        if (connected || !IPWhiteListBukkit.getPlugin().isEnabled()) return;
        //Run the connecting process async
        Bukkit.getScheduler().runTaskAsynchronously(IPWhiteListBukkit.getPlugin(), () -> {
            // The body holds the client's lock too, so a second overlapping attempt waits and then
            // finds the connection open, and a disconnect waits for this attempt.
            synchronized (MySQLClient.this) {
                try {
                    //If connection exists and is open
                    if (connection != null && !connection.isClosed()) return;
                    //Logging
                    Log.info(Log.LogSource.MYSQL, "Connecting to the server on " + host + ":" + port + "...");
                    //Build the connection URL and load the driver
                    String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + useSSL;
                    Class.forName("com.mysql.jdbc.Driver");
                    //Create a connection
                    connection = DriverManager.getConnection(url, username, password);
                    //Connected successfully
                    Log.infoConsoleDiffMessage(Log.LogSource.MYSQL, "Connected to the server. Using database " + database + ".", "Connected to the database server. Using database " + database + ".");
                    Log.infoConsole(Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_CONNECTED.getMessage());
                    //Set connected
                    connected = true;
                    //Create and run a new ConnectionKeeper instance
                    keepConnection();
                } catch (Exception ex){
                    //Error occurred while connecting
                    Log.severeConsoleWithoutThrowable(Log.LogSource.MYSQL, "Error occurred while connecting to the database server!", ex);
                    Log.infoConsole(Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_CONNECT.getMessage());
                    // The retry delay is reconnect × 20 ticks, e.g. 5 s is 100 ticks. It is only
                    // scheduled while the plugin is enabled, so retries stop at shutdown.
                    Log.infoConsole(Log.LogSource.MYSQL, "Trying to connect to the database server again in " + reconnect + "s.");
                    //If the plugin is enabled
                    if (IPWhiteListBukkit.getPlugin().isEnabled()) Bukkit.getScheduler().runTaskLaterAsynchronously(IPWhiteListBukkit.getPlugin(), this::connect, reconnect * 20);
                }
            }
        });
    }

    /**
     * Disables the client, disconnects from the database server.
     *
     * @param reconnect Whether to reconnect after disconnecting
     */
    public synchronized void disconnect(boolean reconnect){
        //If connectionKeeper is not null
        if (connectionKeeper != null) {
            //Cancel the ConnectionKeeper
            connectionKeeper.cancel();
            //Nullify the instance for GC
            connectionKeeper = null;
        }
        //If client is not connected
        if (!connected || connection == null) return;
        //Set disconnected
        connected = false;
        // connected is cleared before closing, so the keeper task and isAllowed stop using the
        // connection.
        try {
            //Checks if the connection is eligible to close
            if (connection.isClosed()) return;
            //Logging
            Log.info(Log.LogSource.MYSQL, "Disconnecting from the server...");
            //Close the connection
            connection.close();
            //Log and do next step
            Log.infoConsole(Log.LogSource.MYSQL, "Disconnected from the database server.");
            Log.infoConsole(Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_DISCONNECTED.getMessage());
        } catch (Exception ex) {
            //Error has occurred while disconnecting
            Log.severeConsoleWithoutThrowable(Log.LogSource.MYSQL, "Error occurred while disconnecting from the database server!", ex);
        }
        //If is suppose to reconnect
        if (reconnect) connect();
    }

    //Continuously keeps the connection alive
    private synchronized void keepConnection(){
        //If the plugin is not enabled
        if (!IPWhiteListBukkit.getPlugin().isEnabled()) return;
        //Run the connection keeping async
        Bukkit.getScheduler().runTaskAsynchronously(IPWhiteListBukkit.getPlugin(), () -> {
            //Connection timeout in seconds
            int wait_timeout;
            // Runs once per successful connect and reads the session wait_timeout, in seconds, to
            // pace the keep-alive queries.
            try {
                //If connection does not exist or is closed
                if (!connected || connection == null || connection.isClosed()) return;
                Log.info(Log.LogSource.MYSQL, "Obtaining the wait_timeout variable from the database...");
                //Query, the statement is closed with its result set
                try (PreparedStatement statement = connection.prepareStatement("SHOW SESSION VARIABLES LIKE 'wait_timeout'")) {
                    ResultSet resultSet = statement.executeQuery();
                    //Obtain report
                    resultSet.next();
                    //Timeout
                    wait_timeout = resultSet.getInt("Value");
                }
                Log.info(Log.LogSource.MYSQL, "Obtained the wait_timeout variable successfully.");
            } catch (Exception ex){
                // A lost connection has already scheduled a reconnect, so no keeper is started for
                // it.
                if(checkException(ex)) return;
                Log.severeConsoleWithoutThrowable(Log.LogSource.MYSQL, "Error occurred while obtaining the wait_timeout variable from the database.", ex);
                // Fallback of 1 makes the keeper run every 2 ticks.
                wait_timeout = 1;
            }
            Log.info(Log.LogSource.MYSQL, "Using value " + wait_timeout + " as wait_timeout.");
            //Creating a new instance of ConnectionKeeper
            connectionKeeper = new ConnectionKeeper(wait_timeout);
        });
    }

    @Override
    public boolean isAllowed(UUID uuid){
        // Any failure, including a closed connection, returns false, so an error while looking up
        // a player denies that player.
        try {
            //If connection does not exist or is closed
            if (!connected || connection == null || connection.isClosed()) return false;
            //If is suppose to wait
            if (waitRead > 0){
                //Logging
                Log.info(Log.LogSource.MYSQL, "Data read uuid=" + uuid + " (waiting).");
                Thread.sleep(waitRead);
            }
            //Logging
            Log.info(Log.LogSource.MYSQL, "Data read uuid=" + uuid + " (processing).");
            //Query, the statement is closed with its result set
            try (PreparedStatement statement = prepareStatement(connection.prepareStatement("SELECT * FROM " + table + " WHERE uuid=?"), uuid.toString())) {
                ResultSet resultSet = statement.executeQuery();
                //Logging
                Log.info(Log.LogSource.MYSQL, "Data read uuid=" + uuid + " (finished).");
                try {
                    //If the ResultSet contains result
                    if (resultSet.next()) return true;
                    else return false;
                } catch (SQLException ex){
                    //Result could not be read, the user is not authorized
                    return false;
                }
            }
        } catch (Exception ex){
            //Error occurred while retrieving the data
            if (!checkException(ex)) Log.severeConsoleWithoutThrowable(Log.LogSource.MYSQL, "Error occurred while reading data from the database!", ex);
            return false;
        }
    }

    //Prepares a statement for use
    private PreparedStatement prepareStatement(PreparedStatement statement, String... toSet) throws SQLException {
        // JDBC parameters are 1-based, so toSet[0] binds to the first "?".
        for (int i = 1; i <= toSet.length; i++) statement.setString(i, toSet[i - 1]);
        return statement;
    }

    //Checks the exception that may indicate connection failure
    private boolean checkException(Exception ex){
        //If connection was not closed by the method, but was closed unexpectedly by an error in the database server or any other reason
        if ((ex instanceof SQLException && ex.getMessage().contains("No operations allowed after connection closed")) || (ex.getClass().getName().contains("CommunicationsException") && ex.getMessage().contains("Communications link failure"))){
            //Cancel ConnectionKeeper and nullify it
            if (connectionKeeper != null){
                connectionKeeper.cancel();
                connectionKeeper = null;
            }
            //Set disconnected
            connected = false;
            //Log and get reconnecting
            Log.severeConsoleWithoutThrowable(Log.LogSource.MYSQL, "Error while executing last SQL operation, connection has been unexpectedly closed!", ex);
            Log.infoConsole(Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_DISCONNECTED.getMessage());
            Log.infoConsole(Log.LogSource.MYSQL, "Trying to connect to the database server again in " + reconnect + "s.");
            if (IPWhiteListBukkit.getPlugin().isEnabled()) Bukkit.getScheduler().runTaskLaterAsynchronously(IPWhiteListBukkit.getPlugin(), this::connect, reconnect * 20);
            // true means connection loss was detected and a reconnect is scheduled; callers then
            // skip their own error log.
            return true;
        }
        // Other errors leave the connection state untouched.
        return false;
    }

    @Override
    public boolean isConnected(){
        return connected;
    }

    //Keeps the connection alive
    private class ConnectionKeeper {

        /**
         * Lets cancel() be called repeatedly without cancelling the task twice.
         */
        private boolean cancel = false;
        private BukkitTask bukkitTask;
        private long wait_timeout;

        //Constructor
        private ConnectionKeeper(long wait_timeout){
            //Sets the connection timeout variable
            this.wait_timeout = wait_timeout;
            // The task starts immediately. Its period is (wait_timeout − 3) × 20 ticks, so a query
            // is sent about 3 s before the server would drop the idle connection: 28800 gives
            // 575940 ticks. A wait_timeout of 3 or less gives 2 ticks.
            run();
        }

        //Runs the process
        private void run(){
            //BukkitRunnable task
            bukkitTask = new BukkitRunnable() {
                public void run() {
                    //If MySQLClient is not connected, cancel this ConnectionKeeper
                    if (!connected){
                        bukkitTask.cancel();
                        cancel = true;
                        return;
                    }
                    try {
                        //Query
                        Log.info(Log.LogSource.MYSQL, "Sending the connection keeping query.");
                        try (PreparedStatement statement = connection.prepareStatement("SHOW GLOBAL VARIABLES LIKE 'wait_timeout'")) {
                            statement.executeQuery();
                        }
                    } catch (SQLException ex) {
                        // If this is a connection loss, checkException cancels this keeper and
                        // schedules a reconnect.
                        checkException(ex);
                    }
                }
                //Repeating, delay is 0 and period is (timeout-3)*20 (timeout converted to ticks) or 2 ticks if timeout-3 is less than 1
            }.runTaskTimerAsynchronously(IPWhiteListBukkit.getPlugin(), 0,  wait_timeout-3 < 1 ? 2 : (wait_timeout-3)*20);
        }

        //Cancels the BukkitRunnable task
        private void cancel() {
            //If task is not null and can be canceled
            if (bukkitTask != null && !cancel){
                //Cancel
                bukkitTask.cancel();
                cancel = true;
            }
        }
    }
}
