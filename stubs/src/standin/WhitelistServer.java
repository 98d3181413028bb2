// Stand-in for the proxy's whitelist socket server that connect.type SOCKET asks. Not part of the
// plugin jar.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Usage: WhitelistServer &lt;port&gt; &lt;path of a data.yml&gt;. Listens on loopback and serves
 * each connection on a thread of its own, one line in and one line out: a UUID in the data.yml's
 * "registered" list, read afresh each time, gets "1", any other "0"; CHECK_CONNECTION gets "OK";
 * CLIENT_DISCONNECT closes the connection.
 */
public class WhitelistServer {

    private final ServerSocket serverSocket;
    private final File data;
    private final AtomicInteger connections = new AtomicInteger();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    public WhitelistServer(int port, File data) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.data = data;
    }

    public void start() {
        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    connections.incrementAndGet();
                    open.add(socket);
                    new Thread(() -> serve(socket), "Whitelist connection").start();
                } catch (IOException ex) {
                    // Closed by close().
                }
            }
        }, "Whitelist server").start();
    }

    private void serve(Socket socket) {
        String client = socket.getRemoteSocketAddress().toString();
        System.out.println("Client connected: " + client);
        try (Socket closing = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            for (String line; (line = in.readLine()) != null && !line.equals("CLIENT_DISCONNECT"); ) {
                String reply = line.equals("CHECK_CONNECTION") ? "OK"
                        : YamlConfiguration.loadConfiguration(data).getStringList("registered").contains(line) ? "1" : "0";
                out.println(reply);
                System.out.println(client + ": " + line + " -> " + reply);
            }
        } catch (IOException ex) {
            System.out.println(client + ": " + ex);
        }
        System.out.println("Client disconnected: " + client);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * How many connections were accepted so far.
     */
    public int getConnections() {
        return connections.get();
    }

    /**
     * Stops listening and closes the open connections, as a server that stops does.
     */
    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : open)
            socket.close();
    }

    public static void main(String[] args) throws IOException {
        WhitelistServer server = new WhitelistServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Whitelist server listening on " + server.serverSocket.getLocalSocketAddress() + ", reading " + args[1]);
    }
}
