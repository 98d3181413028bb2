/*
 * Decides each pre-login attempt in three steps: it refuses a UUID that is already online, refuses
 * when the client for the configured connection type is not connected, then asks that client
 * whether the UUID is allowed. Each refusal kicks with KICK_OTHER and a message from the
 * "disconnect." config section, and every outcome goes to the plugin log.
 */
package com.ixvonex.ipWhiteListBukkit.events;

import com.ixvonex.ipWhiteListBukkit.IPWhiteListBukkit;
import com.ixvonex.ipWhiteListBukkit.log.Log;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class PreLoginEvent implements Listener {

    @EventHandler
    public void onJoin(AsyncPlayerPreLoginEvent event) {
        // This check comes first, so a second login with an online UUID is refused even while the
        // client is down.
        if (Bukkit.getPlayer(event.getUniqueId()) != null) { //player with this UUID is already online
            cancelWithMessage(event, "online");
            Log.info(Log.LogSource.CONNECTOR, event.getName() + " (" + event.getUniqueId() + ") result=disallow, cause=online");
            return;
        }
        // A connection type that matches no case leaves this false, which refuses the player.
        boolean ready = false;
        switch (IPWhiteListBukkit.getConnectionType()) {
            case YML:
                ready = IPWhiteListBukkit.getFileClient().isConnected();
                break;
            case SOCKET:
                ready = IPWhiteListBukkit.getSocketClient().isConnected();
                break;
            case MYSQL:
                ready = IPWhiteListBukkit.getMySQLClient().isConnected();
                break;
        }

        // Readiness is checked before isAllowed so that a disconnected client yields the "failure"
        // message rather than "whitelist".
        if (!ready) {
            cancelWithMessage(event, "failure");
            Log.info(Log.LogSource.CONNECTOR, event.getName() + " (" + event.getUniqueId() + ") result=disallow, cause=failure");
            return;
        }

        boolean allowed = false;
        switch (IPWhiteListBukkit.getConnectionType()) {
            case YML:
                allowed = IPWhiteListBukkit.getFileClient().isAllowed(event.getUniqueId());
                break;
            case SOCKET:
                allowed = IPWhiteListBukkit.getSocketClient().isAllowed(event.getUniqueId());
                break;
            case MYSQL:
                allowed = IPWhiteListBukkit.getMySQLClient().isAllowed(event.getUniqueId());
                break;
        }

        if (!allowed) {
            cancelWithMessage(event, "whitelist");
            Log.info(Log.LogSource.CONNECTOR, event.getName() + " (" + event.getUniqueId() + ") result=disallow, cause=whitelist");
        } else
            Log.info(Log.LogSource.CONNECTOR, event.getName() + " (" + event.getUniqueId() + ") result=allow");
    }

    /**
     * The path is appended to "disconnect.", so "online" reads disconnect.online, and '&' colour
     * codes in that text are translated.
     */
    private void cancelWithMessage(AsyncPlayerPreLoginEvent event, String configMessagePath) {
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ChatColor.translateAlternateColorCodes('&', IPWhiteListBukkit.getConfiguration().getString("disconnect." + configMessagePath)));
    }
}
