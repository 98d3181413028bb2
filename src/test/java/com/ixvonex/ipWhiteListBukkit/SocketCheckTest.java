/*
 * Checks the SOCKET connection type against a WhitelistServer serving a data.yml. One test lets
 * 200 listed UUIDs in over one connection and refuses another. It then sees the reload command
 * open exactly one further connection. The other test starts with nothing listening, then starts a
 * server on the same port, loses it and starts it again, checking each join result along the way.
 */
package com.ixvonex.ipWhiteListBukkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.UUID;

import org.junit.Test;

import standin.WhitelistServer;

/**
 * The SOCKET check against the stand-in whitelist server on a free loopback port.
 */
public class SocketCheckTest extends ServerTestBase {

    @Test
    public void listedUuidLetInOthersRefusedAndReloadReconnects() throws Exception {
        UUID[] listed = new UUID[200];
        for (int i = 0; i < listed.length; i++)
            listed[i] = UUID.randomUUID();
        // Port 0 makes the whitelist server bind a free port, which getPort reads back for the
        // config.
        WhitelistServer whitelist = new WhitelistServer(0, writeData(new File(folder.getRoot(), "data.yml"), listed));
        whitelist.start();
        try {
            // A check every tick, so that joins and checks overlap on the one connection.
            configure("connect.type", "socket", "connect.socket.port", whitelist.getPort(), "connect.socket.connectionCheck", 1);
            start();
            awaitConnected(IPWhiteListBukkit.getSocketClient());
            for (UUID uuid : listed)
                assertNull(server.join("Player", uuid));
            assertEquals(message("disconnect.whitelist"), server.join("Bob", OTHER));

            assertEquals(message("command.connectionReload"), server.dispatch("ipwlb").get(0));
            assertFalse(IPWhiteListBukkit.getSocketClient().isConnected());
            awaitConnected(IPWhiteListBukkit.getSocketClient());
            await(5000, () -> whitelist.getConnections() >= 2);
            // The await alone would also pass on three connections; this assertion pins the count
            // to the first connection plus the one the reload opened.
            assertEquals(2, whitelist.getConnections());

            server.stop();
            assertFalse(IPWhiteListBukkit.getSocketClient().isConnected());
        } finally {
            whitelist.close();
        }
    }

    @Test
    public void notConnectedRefusesWithFailureUntilRetryConnectsAndAgainAfterServerRestart() throws Exception {
        // Kept for both whitelist servers below, so the client's repeated attempts reach them on
        // the same port.
        int port = freePort();
        configure("connect.type", "socket", "connect.socket.port", port, "connect.socket.reconnect", 1);
        start();
        assertEquals(message("disconnect.failure"), server.join("Alice", LISTED));
        // The log holds the message line and then the stack trace, whose first line starts with
        // the exception class name, as FileFormatter writes it.
        String failed = "[SEVERE] [SOCKET] Error occurred while connecting to the server!" + System.lineSeparator() + "java.net.ConnectException";
        await(5000, () -> logText().contains(failed));
        assertTrue(logText(), logText().contains(failed));

        UUID carol = UUID.randomUUID();
        File data = writeData(new File(folder.getRoot(), "data.yml"), LISTED, carol);
        WhitelistServer whitelist = new WhitelistServer(port, data);
        whitelist.start();
        try {
            awaitConnected(IPWhiteListBukkit.getSocketClient());
            assertNull(server.join("Alice", LISTED));
        } finally {
            whitelist.close();
        }

        // A join after the server closed the connection reads the end of the stream and is
        // refused; the client then connects to the restarted server.
        assertNotNull(server.join("Carol", carol));
        WhitelistServer restarted = new WhitelistServer(port, data);
        restarted.start();
        try {
            // Waits for the client to reconnect on its own, with no reload command.
            await(15000, () -> restarted.getConnections() == 1);
            assertNull(server.join("Carol", carol));
        } finally {
            restarted.close();
        }
    }
}
