// Stand-in for the Bukkit server: a console program that loads the plugin named by plugin.yml on
// the classpath, enables it, lets players join and runs commands. Not part of the plugin jar.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Usage: StandInServer [server folder, default "server"]; then type "join &lt;name&gt; &lt;uuid&gt;",
 * a command such as "ipwlb", or "stop".
 */
public class StandInServer {

    /**
     * The server log; its lines show on the console.
     */
    public static final Logger LOGGER = Logger.getLogger("StandInServer");

    static {
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + record.getMessage());
                if (record.getThrown() != null)
                    record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<UUID, OnlinePlayer> players = new ConcurrentHashMap<>();
    private final Sender console = new Sender("CONSOLE", true);
    private JavaPlugin plugin;

    public StandInServer(File folder) {
        this.folder = folder.getAbsoluteFile();
    }

    /**
     * Loads the plugin that plugin.yml names, registers its commands and enables it.
     */
    public JavaPlugin start() throws Exception {
        Bukkit.setServer(this);
        Map<?, ?> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null)
                throw new IllegalStateException("No plugin.yml on the classpath.");
            description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(new File(folder, "plugins" + File.separator + description.get("name")));
        Object declared = description.get("commands");
        // Only the command names under "commands" are registered; aliases set in plugin.yml are
        // ignored here, unlike Bukkit, which also registers them.
        for (Object name : declared instanceof Map ? ((Map<?, ?>) declared).keySet() : Collections.emptySet())
            commands.put(name.toString().toLowerCase(), new PluginCommand());
        LOGGER.info("Enabling " + description.get("name") + " " + description.get("version"));
        plugin.setEnabled(true);
        return plugin;
    }

    /**
     * Disables the plugin and cancels its tasks.
     */
    public void stop() {
        LOGGER.info("Stopping the server");
        plugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
    }

    /**
     * Fires the pre-login event for a player; a player let in is online from then on.
     *
     * @return null when the player was let in, else the kick message
     */
    public String join(String name, UUID uuid) {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, uuid);
        pluginManager.callEvent(event);
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED)
            return event.getKickMessage();
        players.put(uuid, new OnlinePlayer(name));
        return null;
    }

    /**
     * Runs a command line from the console, which holds every permission.
     */
    public List<String> dispatch(String line) {
        return dispatch(console, line);
    }

    /**
     * Runs a command line for the sender.
     *
     * @return the messages the sender got while it ran
     */
    public List<String> dispatch(Sender sender, String line) {
        String[] words = line.trim().split("\\s+");
        int before = sender.messages.size();
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null)
            sender.sendMessage("Unknown command: " + words[0]);
        else
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return new ArrayList<>(sender.messages.subList(before, sender.messages.size()));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public OnlinePlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    /**
     * The console or a player; messages are printed and kept.
     */
    public static class Sender implements CommandSender {

        private final String name;
        private final boolean allPermissions;
        private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        private Sender(String name, boolean allPermissions) {
            this.name = name;
            this.allPermissions = allPermissions;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Fixed per sender here: a player holds no permission, not even one Bukkit grants
            // everyone by default, and the console holds every one, even one Bukkit defaults to
            // false.
            return allPermissions;
        }
    }

    /**
     * A player holds no permission.
     */
    public static class OnlinePlayer extends Sender implements Player {

        private OnlinePlayer(String name) {
            super(name, false);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"));
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty())
                continue;
            if (words[0].equals("join") && words.length == 3) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(words[2]);
                } catch (IllegalArgumentException ex) {
                    System.out.println("Not a UUID: " + words[2]);
                    continue;
                }
                String kickMessage = server.join(words[1], uuid);
                System.out.println(kickMessage == null ? words[1] + " was let in." : words[1] + " was refused: " + kickMessage);
            } else
                server.dispatch(line);
        }
        server.stop();
    }
}
