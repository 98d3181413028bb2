/*
 * Runs the plugin with the YML connection type, the one in effect when no config.yml is written,
 * and checks startup, the join check against data.yml, the reload command and the join log. Each
 * test writes config.yml and data.yml through ServerTestBase before start. Several tests stop and
 * restart the server within one test, so each later start reads the config written after the last
 * stop.
 */
package com.ixvonex.ipWhiteListBukkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvonex.ipWhiteListBukkit.IPWhiteListBukkit.ConnectionType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Start and stop, the YML check, the online check, the reload command and the plugin log.
 */
public class PluginTest extends ServerTestBase {

    @Test
    public void startCopiesConfigOnceAndReadsTypeInAnyCase() throws Exception {
        start();
        byte[] bundled = Files.readAllBytes(Paths.get(getClass().getClassLoader().getResource("config.yml").toURI()));
        // Compared byte for byte, so the first start must copy the bundled file unchanged.
        assertArrayEquals(bundled, Files.readAllBytes(new File(dataFolder(), "config.yml").toPath()));
        assertEquals(ConnectionType.YML, IPWhiteListBukkit.getConnectionType());
        server.stop();
        assertFalse(IPWhiteListBukkit.getPlugin().isEnabled());

        // The mixed-case value MySQL must still give MYSQL; port 1 is set, and only the parsed
        // type is checked, not the connection.
        configure("connect.type", "MySQL", "connect.mysql.port", 1);
        start();
        assertEquals(ConnectionType.MYSQL, IPWhiteListBukkit.getConnectionType());
        server.stop();

        // An unknown type and a key removed through configure both fall back to YML.
        for (String type : new String[]{"nonsense", null}) {
            configure("connect.type", type, "connect.mysql.port", 1);
            start();
            assertEquals(ConnectionType.YML, IPWhiteListBukkit.getConnectionType());
            server.stop();
        }
    }

    @Test
    public void ymlLetsInListedUuidsReadAfreshAndRefusesOnlineOnes() throws Exception {
        File data = writeData(new File(serverFolder(), "data.yml"), LISTED);
        start();
        assertNull(server.join("Alice", LISTED));
        assertEquals(message("disconnect.whitelist"), server.join("Bob", OTHER));
        // A second join with a UUID that is already online is refused with the online message,
        // although that UUID is listed.
        assertEquals(message("disconnect.online"), server.join("Alice2", LISTED));
        // Rewriting data.yml without a reload lets Bob in, so the file is read again on each
        // check.
        writeData(data, LISTED, OTHER);
        assertNull(server.join("Bob", OTHER));
    }

    @Test
    public void ymlWithoutDataFileRefusesWithFailureUntilReloaded() throws Exception {
        configure("connect.bungeePath", "../../data.yml");
        start();
        assertEquals(message("disconnect.failure"), server.join("Alice", LISTED));
        writeData(new File(folder.getRoot(), "data.yml"), LISTED);
        // The file did not exist at start; the reload command makes the plugin find it without a
        // restart.
        server.dispatch("ipwlb");
        assertNull(server.join("Alice", LISTED));
        server.stop();

        configure("connect.bungeePath", null);
        start();
        assertEquals(message("disconnect.failure"), server.join("Bob", LISTED));
    }

    @Test
    public void commandNeedsPermissionAndNoArguments() throws Exception {
        writeData(new File(serverFolder(), "data.yml"), LISTED);
        start();
        assertNull(server.join("Alice", LISTED));
        // The joined player, as sender, is refused for lack of permission, while the console
        // commands below are answered.
        assertEquals(Collections.singletonList(message("command.noPermission")), server.dispatch(server.getPlayer(LISTED), "ipwlb"));
        // Any argument gives the invalid-format reply; both command names reload when given no
        // argument.
        assertEquals(Collections.singletonList(message("command.invalidFormat")), server.dispatch("ipwlb x"));
        assertEquals(Collections.singletonList(message("command.connectionReload")), server.dispatch("ipWhiteListBukkit"));
        assertEquals(Collections.singletonList(message("command.connectionReload")), server.dispatch("ipwlb"));
    }

    @Test
    public void logFileHoldsEachJoinResultOnlyWhenEnabled() throws Exception {
        writeData(new File(serverFolder(), "data.yml"), LISTED);
        start();
        server.join("Alice", LISTED);
        server.join("Bob", OTHER);
        String log = logText();
        // Matches the [yyyy-MM-dd HH:mm:ss] [LEVEL] prefix that FileFormatter writes at the start
        // of each record.
        String time = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] \\[INFO\\] ";
        // MULTILINE lets ^ and $ match at each line of the log, so each join result must fill one
        // whole line.
        assertTrue(log, Pattern.compile("^" + time + "\\[CONNECTOR\\] Alice \\(" + LISTED + "\\) result=allow$", Pattern.MULTILINE).matcher(log).find());
        assertTrue(log, Pattern.compile("^" + time + "\\[CONNECTOR\\] Bob \\(" + OTHER + "\\) result=disallow, cause=whitelist$", Pattern.MULTILINE).matcher(log).find());
        server.stop();

        File logs = new File(dataFolder(), "logs");
        // The logs folder is emptied first because Files.delete fails on a folder that still holds
        // files; with it gone, the check below shows whether it is created again.
        for (File file : logs.listFiles())
            Files.delete(file.toPath());
        Files.delete(logs.toPath());
        configure("log.enabled", false);
        start();
        server.join("Alice", LISTED);
        assertFalse(logs.exists());
    }
}
