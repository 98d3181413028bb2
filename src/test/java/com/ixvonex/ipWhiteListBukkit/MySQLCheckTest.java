/*
 * Checks the MYSQL connection type in two runs. The first uses the database on port 3306, seeded
 * with one listed UUID: that UUID joins, another is refused, lookups leave no statement open, the
 * reload command drops and restores the connection, and stopping the server disconnects. The
 * second points at a free port where nothing listens, and a join is refused with the failure
 * message.
 */
package com.ixvonex.ipWhiteListBukkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixvonex.ipWhiteListBukkit.clients.MySQLClient;
import com.mysql.cj.jdbc.JdbcConnection;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.Test;

/**
 * The MYSQL check against the local MariaDB database and user that .ci/run creates.
 */
public class MySQLCheckTest extends ServerTestBase {

    private static final String DATABASE = "ipwlb_test", USER = "ipwlb", PASSWORD = "ipwlb";

    private void configureMySQL(int port) throws Exception {
        configure("connect.type", "mysql", "connect.mysql.port", port, "connect.mysql.database", DATABASE,
                "connect.mysql.username", USER, "connect.mysql.password", PASSWORD, "connect.mysql.reconnect", 1);
    }

    /**
     * The statements that the client's connection still holds open.
     */
    private static int openStatements() throws Exception {
        // Reads the client's private connection field by reflection and casts it to Connector/J's
        // JdbcConnection, so the count depends on that field name and on that driver.
        Field connection = MySQLClient.class.getDeclaredField("connection");
        connection.setAccessible(true);
        return ((JdbcConnection) connection.get(IPWhiteListBukkit.getMySQLClient())).getActiveStatementCount();
    }

    @Test
    public void uuidInTableLetInOthersRefusedAndReloadReconnects() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/" + DATABASE + "?useSSL=false", USER, PASSWORD);
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS whitelist (uuid VARCHAR(36) NOT NULL PRIMARY KEY)");
            // CREATE IF NOT EXISTS keeps a table from an earlier run, so its rows are cleared to
            // leave exactly the one UUID inserted below.
            statement.execute("DELETE FROM whitelist");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO whitelist (uuid) VALUES (?)")) {
                insert.setString(1, LISTED.toString());
                insert.execute();
            }
        }
        configureMySQL(3306);
        start();
        awaitConnected(IPWhiteListBukkit.getMySQLClient());
        assertNull(server.join("Alice", LISTED));
        assertEquals(message("disconnect.whitelist"), server.join("Bob", OTHER));
        // Each lookup closes its statement again.
        await(5000, () -> openStatements() == 0);
        // await returns without failing on timeout, so this assertion is what fails the test when
        // a statement stays open.
        assertEquals(0, openStatements());

        assertEquals(message("command.connectionReload"), server.dispatch("ipwlb").get(0));
        // Expects the reload to leave the client disconnected right after the command;
        // awaitConnected then gives it up to 15 seconds to come back.
        assertFalse(IPWhiteListBukkit.getMySQLClient().isConnected());
        awaitConnected(IPWhiteListBukkit.getMySQLClient());

        server.stop();
        assertFalse(IPWhiteListBukkit.getMySQLClient().isConnected());
    }

    @Test
    public void unreachableServerRefusesWithFailure() throws Exception {
        configureMySQL(freePort());
        start();
        // Gives the plugin time to try the closed port before the join, which must then get the
        // failure message rather than the whitelist one.
        Thread.sleep(500);
        assertEquals(message("disconnect.failure"), server.join("Alice", LISTED));
    }
}
