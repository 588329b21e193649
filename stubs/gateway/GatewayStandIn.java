// Stand-in for the eBEE gateway devices and their P2P server: a plain-JDK program (plus org.json) that serves
// every gateway of a seed file on loopback. It answers the directory (the P2P server's part: CONNECT and PPCS
// lines), SSDP M-SEARCH, the mesh datagram of a restarted light, and for each gateway the HTTP API, the command
// and event sockets, the mic sink and RTSP.
// Run: java -cp <classes>:<org.json> gateway.GatewayStandIn [seed.json]; tests use start(seed) / stop().
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayStandIn {
    private static GatewayStandIn running;
    static boolean verbose;

    final String host;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r));
    private final Map<String, Gateway> gateways = new LinkedHashMap<>();
    private final ServerSocket directory;
    private final DatagramSocket ssdp;
    private DatagramSocket mesh;

    public static void main(String[] args) throws Exception {
        verbose = true;
        GatewayStandIn s = start(args.length > 0 ? args[0] : System.getProperty("ebee.gateway.seed", "stubs/gateway/seed.json"));
        System.out.println("directory " + s.host + ":" + s.directory.getLocalPort()
                + ", ssdp " + s.ssdp.getLocalSocketAddress());
        for (Gateway g : s.gateways.values())
            System.out.println(g.did + " \"" + g.friendlyName + "\" " + g.portLine()
                    + (g.ap == null ? "" : " set-up mode, access point " + g.ap));
        new CountDownLatch(1).await();
    }

    /**
     * Loads the seed and opens every socket; a stand-in already running is stopped first.
     */
    public static synchronized GatewayStandIn start(String seedPath) {
        stop();
        try {
            running = new GatewayStandIn(seedPath);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return running;
    }

    public static synchronized void stop() {
        if (running == null)
            return;
        running.close();
        running = null;
    }

    private GatewayStandIn(String seedPath) throws IOException, JSONException {
        host = System.getProperty("ebee.gateway.host", "127.0.0.1");
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        directory = new ServerSocket(Integer.getInteger("ebee.gateway.port", 47000), 50, InetAddress.getByName(host));
        String[] ssdpAddress = System.getProperty("ebee.ssdp.address", "127.0.0.1:1900").split(":");
        try {
            ssdp = new DatagramSocket(new InetSocketAddress(ssdpAddress[0], Integer.parseInt(ssdpAddress[1])));
        } catch (IOException e) {
            close(directory);
            throw e;
        }
        try {
            mesh = new DatagramSocket(new InetSocketAddress(host, directory.getLocalPort()));
            JSONArray list = seed.getJSONArray("gateways");
            for (int i = 0; i < list.length(); i++) {
                Gateway g = new Gateway(this, list.getJSONObject(i), directory.getLocalPort() + 1 + 10 * i);
                gateways.put(g.did, g);
            }
        } catch (IOException | JSONException e) {
            close();
            throw e;
        }
        thread(() -> {
            while (!directory.isClosed()) {
                try {
                    Socket s = directory.accept();
                    thread(() -> directory(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread(this::ssdp);
        thread(this::mesh);
    }

    private void close() {
        close(directory);
        ssdp.close();
        close(mesh);
        timer.shutdownNow();
        for (Gateway g : gateways.values())
            g.close();
    }

    // ---- test API ----

    /** Queues an event (a JSON object with "e") for the gateway's event socket. */
    public void push(String did, String eventJson) {
        gateway(did).events.offer(eventJson);
    }

    /** A copy of everything the gateway holds: nodes, groups, scenes, alarms, config, password, files... */
    public JSONObject state(String did) {
        return gateway(did).state();
    }

    /** One node's state (a copy), or null. */
    public JSONObject node(String did, int mid) {
        try {
            JSONArray nodes = state(did).getJSONArray("nodes");
            for (int i = 0; i < nodes.length(); i++)
                if (nodes.getJSONObject(i).getInt("mid") == mid)
                    return nodes.getJSONObject(i);
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every byte received on the gateway's mic port so far. */
    public byte[] micBytes(String did) {
        Gateway g = gateway(did);
        synchronized (g.mic) {
            return g.mic.toByteArray();
        }
    }

    /** The command lines received on the command socket, oldest first. */
    public List<String> commands(String did) {
        Gateway g = gateway(did);
        synchronized (g.commands) {
            return new ArrayList<>(g.commands);
        }
    }

    /** The HTTP requests that passed authentication, as "METHOD path body". */
    public List<String> requests(String did) {
        Gateway g = gateway(did);
        synchronized (g.requests) {
            return new ArrayList<>(g.requests);
        }
    }

    /** Takes the gateway off line (the directory then answers ERR 11 / ERR -6, SSDP is silent) or back. */
    public void setOnline(String did, boolean online) {
        gateway(did).online = online;
    }

    /**
     * Changes a node's state as if the light itself changed (e.g. {"online":false} or {"on":true,"bri":40}); the
     * gateway pushes the listChg and valChg that follow. Keys: name, typeId, online, on, bri, mode, r, g, b, ct,
     * cycle, alert, wMode, fw, otaCode, mac, keys, motion.
     */
    public void updateNode(String did, int mid, String changesJson) {
        try {
            gateway(did).updateNode(mid, new JSONObject(changesJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The local port serving the device's remote port 80, 5050, 5051, 5052 or 43794. */
    public int port(String did, int remotePort) {
        return gateway(did).port(remotePort);
    }

    private Gateway gateway(String did) {
        Gateway g = gateways.get(did);
        if (g == null)
            throw new IllegalArgumentException("no gateway " + did);
        return g;
    }

    // ---- directory and SSDP ----

    private void directory(Socket s) {
        try {
            String line = line(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] w = line.split(" ", 3);
            Gateway g = w.length > 1 ? gateways.get(w[1]) : null;
            if (w[0].equals("CONNECT")) {
                String answer;
                if (g == null || !g.online)
                    answer = "ERR 11";
                else if (!g.credentials(w.length > 2 ? w[2] : ""))
                    answer = "ERR 9";
                else
                    answer = "OK " + g.portLine();
                out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } else if (w[0].equals("PPCS")) {
                if (g == null || !g.online) {
                    out.write("ERR -6\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } else {
                    out.write("OK\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    new PpcsSession(g, s).run();
                }
            } else {
                out.write("ERR\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the caller went away
        } finally {
            close(s);
        }
    }

    // Byte by byte, so nothing after the line is taken from the stream.
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                b.write(c);
        return b.toString("UTF-8");
    }

    private void ssdp() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                if (!text.startsWith("M-SEARCH"))
                    continue;
                for (Gateway g : gateways.values()) {
                    // a device in set-up mode answers on its own access point
                    if (g.ap == null && (!g.lan || !g.online))
                        continue;
                    byte[] reply = g.ssdpReply().getBytes(StandardCharsets.ISO_8859_1);
                    ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (ssdp.isClosed())
                    return;
            }
        }
    }

    // The Bluetooth mesh as the gateways hear it: a light restarting after a firmware update (in the Telink stand-in)
    // sends "MAC firmware" over UDP to the directory's port number; the gateway holding that light sees it back on.
    private void mesh() {
        byte[] buf = new byte[256];
        while (!mesh.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mesh.receive(p);
                String[] w = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).split(" ");
                for (Gateway g : gateways.values()) {
                    JSONArray nodes = g.state().getJSONArray("nodes");
                    for (int i = 0; i < nodes.length(); i++)
                        if (nodes.getJSONObject(i).getString("mac").equalsIgnoreCase(w[0].replace(":", "")))
                            g.updateNode(nodes.getJSONObject(i).getInt("mid"),
                                    new JSONObject().put("online", true).put("on", true).put("fw", w[1]));
                }
            } catch (IOException | JSONException e) {
                if (mesh.isClosed())
                    return;
            }
        }
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "gateway-stand-in");
        t.setDaemon(true);
        return t;
    }

    static Thread thread(Runnable r) {
        Thread t = daemon(r);
        t.start();
        return t;
    }

    static void close(java.io.Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException ignored) {
        }
    }
}
