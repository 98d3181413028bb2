package com.ixvonex.ipWhiteListBukkit.clients;

import com.ixvonex.ipWhiteListBukkit.IPWhiteListBukkit;
import com.ixvonex.ipWhiteListBukkit.log.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.Configuration;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Client that asks a whitelist server over a plain text socket, one UUID per line, and treats a
 * reply of "1" as allowed. All request/response pairs go through one shared reader and writer.
 */
public class SocketClient implements Client {

    private Socket socket;
    private boolean connected = false;
    private BufferedReader in;
    private PrintWriter out;
    private String ip;
    private int port;
    private int connectionCheck;
    private int reconnect;
    private ConnectionTask connectionTask;
    private boolean logCheckConnection;

    public SocketClient() {
        reload();
    }

    /**
     * Rereads the socket settings from the configuration. A changed ip or port takes effect on the
     * next connect; an open socket keeps its old address.
     */
    public void reload() {
        Configuration config = IPWhiteListBukkit.getConfiguration();

        ip = config.getString("connect.socket.ip");
        port = config.getInt("connect.socket.port");
        connectionCheck = config.getInt("connect.socket.connectionCheck");
        // Delay in seconds before retrying; the scheduler takes ticks, so 20*reconnect turns 5
        // seconds into 100 ticks.
        reconnect = config.getInt("connect.socket.reconnect");

        logCheckConnection = config.getBoolean("log.logCheckConnection");
    }

    /**
     * Connects to the server.
     */
    public synchronized void connect() {
        // Skips when already connected or when the plugin is disabled, since Bukkit rejects tasks
        // from a disabled plugin.
        if (connected || !IPWhiteListBukkit.getPlugin().isEnabled())
            return;
        Bukkit.getScheduler().runTaskAsynchronously(IPWhiteListBukkit.getPlugin(), () -> {
            // Holds the client's lock, so a disconnect waits for this attempt instead of missing it.
            synchronized (SocketClient.this) {
                try {
                    // Guards against two queued connect tasks both opening a socket, because the check
                    // above runs before the async task does.
                    if (socket != null && !socket.isClosed())
                        return;
                    socket = new Socket(ip, port);
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Autoflush is on so each println reaches the server at once; without it readLine
                    // would wait forever for a reply.
                    out = new PrintWriter(socket.getOutputStream(), true);
                    // Set before the check task starts so its first run, scheduled with no delay, does
                    // not skip the connection.
                    connected = true;

                    connectionTask = new ConnectionTask();

                    Log.infoConsoleDiffMessage(Log.LogSource.SOCKET, "Connected to the server on " + ip + ":" + port + ".", "Connected to the ServerSocket (IPWhiteList) on " + ip + ":" + port + ".");
                    Log.infoConsole(Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_CONNECTED.getMessage());
                } catch (Exception ex) {
                    Log.severeConsoleDiffMessageWithoutThrowable(Log.LogSource.SOCKET, "Error occurred while connecting to the server!", "Error occurred while connecting to the ServerSocket (IPWhiteList)!", ex);
                    Log.infoConsole(Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_CONNECT.getMessage());
                    Log.infoConsoleDiffMessage(Log.LogSource.SOCKET, "Trying to connect to the server again in " + reconnect + "s.", "Trying to connect to the ServerSocket (IPWhiteList) again in " + reconnect + "s.");
                    // Retries only while enabled, so a failing server does not keep scheduling tasks
                    // after shutdown.
                    if (IPWhiteListBukkit.getPlugin().isEnabled())
                        Bukkit.getScheduler().runTaskLaterAsynchronously(IPWhiteListBukkit.getPlugin(), this::connect, 20*reconnect);
                }
            }
        });
    }

    /**
     * Checks if player is allowed to join the server.
     * Provide only offline players here.
     *
     * @param uuid UUID of player to check
     * @return If player is allowed to join the server
     */
    @Override
    public synchronized boolean isAllowed(UUID uuid) {
        // Without a connection every player is denied, never allowed.
        if (!connected)
            return false;
        try {
            Log.info(Log.LogSource.SOCKET, "out=" + uuid + ", in=? (processing)");
            // One line out, one line in; synchronized keeps the check task and logins from mixing
            // up their replies on the shared streams.
            out.println(uuid.toString());
            String input = in.readLine();
            Log.info(Log.LogSource.SOCKET, "out=" + uuid + ", in=" + input + " (finished)");
            // A null reply means the server closed the stream: a dropped connection, which denies
            // the player and reconnects.
            if (input == null)
                throw new EOFException("The server closed the connection.");
            return input.equals("1");
        } catch (Exception ex) {
            exceptionHandler(ex);
        }
        // Any failure during the exchange also denies the player.
        return false;
    }

    /**
     * Disconnects from the server.
     *
     * @param reconnect If the plugin should connect again after disconnecting from the server
     */
    public synchronized void disconnect(boolean reconnect) {
        //Disable the ConnectionTask
        if (connectionTask != null) {
            // The check task is stopped even when already disconnected, so a task left over from a
            // dropped connection ends too.
            connectionTask.stop();
            connectionTask = null;
        }
        if (!connected)
            return;
        // Cleared before closing so other code sees the client as offline while the streams go
        // away.
        connected = false;
        try {
            Log.info(Log.LogSource.SOCKET, "out=CLIENT_DISCONNECT (processing)");
            // Tells the server this side is leaving on purpose before the socket is closed.
            out.println("CLIENT_DISCONNECT");
            Log.info(Log.LogSource.SOCKET, "out=CLIENT_DISCONNECT (finished)");
            socket.close();
            in.close();
            out.close();
            Log.infoConsoleDiffMessage(Log.LogSource.SOCKET, "Connection to the server was closed.", "Connection to the ServerSocket (IPWhiteList) was closed.");
            Log.infoConsole(Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_DISCONNECTED.getMessage());
        } catch(Exception ex) {
            Log.severeConsoleDiffMessageWithoutThrowable(Log.LogSource.SOCKET, "Error occurred while closing the connection to the server!", "Error occurred while closing the connection to the ServerSocket (IPWhiteList)!", ex);
        }
        // Reconnecting runs even if closing failed, because connected is already false.
        if (reconnect)
            connect();
    }

    /**
     * Sorts exceptions: an end of stream, a reset or a timeout counts as a dropped connection, a closed
     * socket or stream is expected after disconnect, anything else is only logged.
     */
    private synchronized void exceptionHandler(Exception ex) {
        //If the connection has been closed unexpectedly (not by using the disconnect method, the connection might be dropped for example)
        if (ex instanceof EOFException || ex.toString().contains("SocketException: Connection reset") || ex.toString().contains("SocketException: Connection timed out")) {
            //Set connected false, it is no longer connected
            connected = false;
            //Remove the ConnectionTask
            if (connectionTask != null) {
                connectionTask.stop();
                connectionTask = null;
            }
            try {
                // The socket is closed first; the reader and writer closes that follow may throw,
                // and that case is logged below.
                socket.close();
                in.close();
                out.close();
            } catch(Exception exClose) {
                Log.severeConsoleWithoutThrowable(Log.LogSource.SOCKET, "Error while closing unexpectedly closed connection!", exClose);
            }
            Log.severeConsoleWithoutThrowable(Log.LogSource.SOCKET, "Error while processing last request, connection has been unexpectedly closed!", ex);
            Log.infoConsole(Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_DISCONNECTED.getMessage());
            Log.infoConsoleDiffMessage(Log.LogSource.SOCKET, "Trying to connect to the server again in " + reconnect + "s.", "Trying to connect to the ServerSocket (IPWhiteList) again in " + reconnect + "s.");
            //Connect again (schedule a task to connect again).
            if (IPWhiteListBukkit.getPlugin().isEnabled())
                Bukkit.getScheduler().runTaskLaterAsynchronously(IPWhiteListBukkit.getPlugin(), this::connect, 20*reconnect);
            // Returns so a dropped connection is not logged a second time as a response error.
            return;
        } else if (ex.toString().contains("java.net.SocketException: Socket closed") || ex.toString().contains("java.io.IOException: Stream closed"))
            return;
        Log.severeConsoleDiffMessageWithoutThrowable(Log.LogSource.SOCKET, "Error occurred while processing the response from the server!", "Error occurred while processing the response from the ServerSocket (IPWhiteList)!", ex);
    }

    /**
     * @return connected true if is currently connected on the server.
     */
    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Sends CHECK_CONNECTION every connectionCheck ticks so a dead connection shows up as an
     * exception and starts a reconnect, even when no player joins.
     */
    private class ConnectionTask {

        /**
         * Set by stop; the timer cancels itself on its next tick, so one more run may still happen
         * after stop.
         */
        boolean cancel = false;

        private ConnectionTask() {
            run();
        }

        private void run() {
            new BukkitRunnable() { //Runnable to check connection

                public void run() {
                    if (cancel) {
                        cancel();
                        return;
                    }
                    // Skips while disconnected without cancelling, so the timer keeps running
                    // until stop is called.
                    if (!connected)
                        return;
                    // Holds the client's lock, as isAllowed does, so that neither reads the other's reply.
                    synchronized (SocketClient.this) {
                        try {
                            if (logCheckConnection)
                                Log.info(Log.LogSource.SOCKET, "out=CHECK_CONNECTION, in=? (processing)");
                            out.println("CHECK_CONNECTION");
                            // The reply is read to keep the stream in step with requests; its content
                            // is not checked, but none at all means the server closed the connection.
                            String input = in.readLine();
                            if (logCheckConnection)
                                Log.info(Log.LogSource.SOCKET, "out=CHECK_CONNECTION, in=" + input + " (finished)");
                            if (input == null)
                                throw new EOFException("The server closed the connection.");
                        } catch (Exception ex) {
                            exceptionHandler(ex);
                        }
                    }
                }
            }.runTaskTimerAsynchronously(IPWhiteListBukkit.getPlugin(), 0, connectionCheck);
        }

        /**
         * Only sets a flag; the Bukkit task is cancelled on its own thread at the next run.
         */
        private void stop() {
            cancel = true;
        }
    }
}
