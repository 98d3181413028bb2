package com.ixvonex.ipWhiteListBukkit;

import static org.junit.Assert.assertTrue;

import com.ixvonex.ipWhiteListBukkit.clients.Client;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.bukkit.ChatColor;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * Runs the plugin as the stand-in server loads it, in a server folder of its own.
 */
public abstract class ServerTestBase {

    static final UUID LISTED = UUID.fromString("6f1c3a52-0d1e-4c1a-9d3e-1b2c3d4e5f60");
    static final UUID OTHER = UUID.fromString("a9b8c7d6-e5f4-4a3b-8c2d-1e0f9a8b7c6d");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    StandInServer server;

    File serverFolder() {
        return new File(folder.getRoot(), "server");
    }

    File dataFolder() {
        return new File(serverFolder(), "plugins/IPWhiteListBukkit");
    }

    /**
     * Writes the bundled config.yml into the data folder with the given dotted keys set to the
     * values that follow them (null removes a key).
     */
    @SuppressWarnings("unchecked")
    void configure(Object... settings) throws Exception {
        // Block style writes nested maps as indented sections instead of inline braces.
        Yaml yaml = new Yaml(dumperOptions());
        Map<String, Object> config;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = yaml.load(in);
        }
        // Settings come in key and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < settings.length; i += 2) {
            // For example "connect.mysql.port" walks connect, then mysql, then sets port; each
            // section but the last must exist in the bundled config, or put throws
            // NullPointerException.
            String[] keys = settings[i].toString().split("\\.");
            Map<String, Object> section = config;
            for (int k = 0; k < keys.length - 1; k++)
                section = (Map<String, Object>) section.get(keys[k]);
            section.put(keys[keys.length - 1], settings[i + 1]);
        }
        dataFolder().mkdirs();
        // Files.write truncates, so a config.yml from an earlier start in the same test is
        // replaced.
        Files.write(new File(dataFolder(), "config.yml").toPath(), yaml.dump(config).getBytes(StandardCharsets.UTF_8));
    }

    private static DumperOptions dumperOptions() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return options;
    }

    /**
     * Writes a data.yml with the given UUIDs in its "registered" list.
     */
    static File writeData(File file, UUID... uuids) throws Exception {
        // Two UUIDs give "registered:" and two lines starting "- "; no UUIDs leave registered
        // without a value.
        StringBuilder data = new StringBuilder("registered:\n");
        for (UUID uuid : uuids)
            data.append("- ").append(uuid).append('\n');
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * A loopback port where nothing listens.
     */
    static int freePort() throws Exception {
        // Port 0 lets the system pick one; closing the socket leaves nothing listening on it.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    void start() throws Exception {
        // A new server for each start, so one test can stop and start again with a changed config.
        server = new StandInServer(serverFolder());
        server.start();
    }

    /**
     * The configured message with its colour codes translated, as the plugin sends it.
     */
    static String message(String key) {
        // Reads the plugin's current configuration, so it only works once the plugin has started.
        return ChatColor.translateAlternateColorCodes('&', IPWhiteListBukkit.getConfiguration().getString(key));
    }

    /**
     * Waits until the condition holds, at most the given milliseconds.
     */
    static void await(long millis, Callable<Boolean> condition) throws Exception {
        // Checks before each sleep of 50 ms and gives up silently; 5000 allows at most 100 sleeps,
        // so callers assert afterwards.
        for (long waited = 0; waited < millis && !condition.call(); waited += 50)
            Thread.sleep(50);
    }

    static void awaitConnected(Client client) throws Exception {
        await(15000, client::isConnected);
        assertTrue("the client did not connect", client.isConnected());
    }

    String logText() throws Exception {
        File[] logs = new File(dataFolder(), "logs").listFiles((dir, name) -> name.endsWith(".log"));
        // Exactly one .log file is expected; a missing logs folder gives null from listFiles.
        assertTrue("one log file", logs != null && logs.length == 1);
        return new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
    }

    @After
    public void stopServer() {
        // Skips tests that never started the server or already stopped it, so stop is not called
        // twice.
        if (server != null && IPWhiteListBukkit.getPlugin().isEnabled())
            server.stop();
    }
}
