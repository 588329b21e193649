// Stand-in for libebeeNetGW.so, the native part of tw.com.ralmefen.libebeenetgw.ebeeNetGW: a Robolectric
// shadow of its native methods. Connect asks the gateway stand-in's directory (ebee.gateway.host,
// ebee.gateway.port) for the gateway's ports; each opened port is a loopback listener whose connections are
// forwarded to the stand-in's matching port. Status events reach the listener from this shadow's own thread.
package tw.com.ralmefen.libebeenetgw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;

@Implements(value = ebeeNetGW.class, isInAndroidSdk = false)
@DoNotInstrument
public class ShadowEbeeNetGW {

    // Every call is queued here and every event is sent from here, so the listener always hears from
    // this one thread, after the call that caused it has returned. All the state below lives on it.
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ebeeNetGW");
        t.setDaemon(true);
        return t;
    });

    private static ebeeNetGW.ebeeNetGwListener listener;
    private static boolean initialized;
    private static boolean paused;
    private static int nextCid = 1;
    private static final Map<Integer, Session> sessions = new HashMap<>();
    // "did/ch/remote" -> local port, so a port opened again gets the number it had before
    private static final Map<String, Integer> localPorts = new HashMap<>();

    private static class Session {
        String did;
        int cid;
        Map<Integer, Integer> remotePorts = new HashMap<>();
        Map<Integer, Forward> forwards = new HashMap<>();
    }

    private static class Forward {
        ServerSocket server;
        int ch;
        int remote;
        final Set<Socket> sockets = new HashSet<>();

        void close() {
            closeQuietly(server);
            synchronized (sockets) {
                for (Socket s : sockets)
                    closeQuietly(s);
                sockets.clear();
            }
        }
    }

    @Implementation
    protected static String ebeeNetVer() {
        return "ebeeNetGW loopback stand-in 1.0";
    }

    @Implementation
    protected static void ebeeNetInit(ebeeNetGW.ebeeNetGwListener l) {
        worker.execute(() -> {
            listener = l;
            initialized = true;
            // BltcConnectP2P makes the Handler its listener posts to just after this call returns.
            sleep(100);
            emit(ebeeNetGW.eBEENetStatus_INIT_OK, "", 0, 0, 0, 0);
        });
    }

    @Implementation
    protected static void ebeeNetDeinit() {
        worker.execute(() -> {
            closeAll();
            initialized = false;
            emit(ebeeNetGW.eBEENetStatus_DEINIT_OK, "", 0, 0, 0, 0);
        });
    }

    @Implementation
    protected static void ebeeNetConnect(final String did, final String conid, final String psk) {
        worker.execute(() -> connect(did, conid, psk));
    }

    @Implementation
    protected static void ebeeNetConnectLoc(final String did, final String alias, final String psk) {
        worker.execute(() -> connect(did, alias, psk));
    }

    @Implementation
    protected static void ebeeNetDisconnect(final int conn_id) {
        worker.execute(() -> {
            Session session = sessions.remove(conn_id);
            if (session != null) {
                for (Forward f : session.forwards.values())
                    f.close();
            }
        });
    }

    // Called as (cid, channel, remote port, protocol).
    @Implementation
    protected static void ebeeNetPortOpen(int conn_id, int service_type, int local_port, int remote_port) {
        final int ch = service_type;
        final int remote = local_port;
        worker.execute(() -> portOpen(conn_id, ch, remote));
    }

    // Called as (cid, local port).
    @Implementation
    protected static void ebeeNetPortClose(int conn_id, int service_id) {
        worker.execute(() -> {
            Session session = sessions.get(conn_id);
            Forward f = session == null ? null : session.forwards.remove(service_id);
            if (f == null)
                return;
            f.close();
            emit(ebeeNetGW.eBEENetStatus_PORTCLOSED, session.did, session.cid, f.ch, f.remote, service_id);
        });
    }

    @Implementation
    protected static void ebeeNetPause() {
        worker.execute(() -> {
            paused = true;
            for (Session s : new ArrayList<>(sessions.values()))
                emit(ebeeNetGW.eBEENetStatus_CONNECT_PAUSE, s.did, s.cid, 0, 0, 0);
        });
    }

    @Implementation
    protected static void ebeeNetResume() {
        worker.execute(() -> {
            if (!paused)
                return;
            paused = false;
            for (Session s : new ArrayList<>(sessions.values()))
                emit(ebeeNetGW.eBEENetStatus_CONNECT_RESUME, s.did, s.cid, 0, 0, 0);
        });
    }

    /** Whether the library is up: initialized and not shut down since. */
    public static boolean isInitialized() {
        try {
            return worker.submit(() -> initialized).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Resetter
    public static void reset() {
        try {
            worker.submit(() -> {
                closeAll();
                localPorts.clear();
                listener = null;
                initialized = false;
                paused = false;
                nextCid = 1;
            }).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void connect(String did, String user, String psk) {
        if (!initialized) {
            emit(ebeeNetGW.eBEENetStatus_CONNECT_ERR, did, 0, 0, 0, 0);
            return;
        }
        for (Session s : sessions.values()) {
            if (s.did.equals(did)) {
                emit(ebeeNetGW.eBEENetStatus_CONNECT_ERR_EXIST, did, s.cid, 0, 0, 0);
                return;
            }
        }
        // The directory reads space-separated words; the stand-in does not check the user.
        String u = (user == null || user.trim().isEmpty()) ? "-" : user.trim().replaceAll("\\s+", "_");
        String reply;
        try {
            reply = askDirectory("CONNECT " + did + " " + u + " " + psk);
        } catch (IOException e) {
            System.err.println("ebeeNetGW: gateway directory unreachable: " + e);
            emit(ebeeNetGW.eBEENetStatus_CONNECT_ERR, did, 0, 0, 0, 0);
            return;
        }
        String[] words = reply.trim().split("\\s+");
        if (!words[0].equals("OK")) {
            int status = ebeeNetGW.eBEENetStatus_CONNECT_ERR;
            if (words[0].equals("ERR") && words.length > 1) {
                // 9 wrong password, 11 unknown or offline DID; the other connect errors pass through too
                try {
                    int n = Integer.parseInt(words[1]);
                    if (n >= ebeeNetGW.eBEENetStatus_CONNECT_ERR_FULL && n <= ebeeNetGW.eBEENetStatus_CONNECT_ERR)
                        status = n;
                } catch (NumberFormatException ignored) {
                }
            }
            emit(status, did, 0, 0, 0, 0);
            return;
        }
        Session session = new Session();
        session.did = did;
        session.cid = nextCid++;
        for (int i = 1; i < words.length; i++) {
            String[] kv = words[i].split("=");
            session.remotePorts.put(Integer.parseInt(kv[0]), Integer.parseInt(kv[1]));
        }
        sessions.put(session.cid, session);
        emit(ebeeNetGW.eBEENetStatus_CONNECTED_P2P, did, session.cid, 0, 0, 0);
    }

    private static void portOpen(int cid, int ch, int remote) {
        Session session = sessions.get(cid);
        Integer target = session == null ? null : session.remotePorts.get(remote);
        if (target == null) {
            emit(ebeeNetGW.eBEENetStatus_PORTOPEN_ERR, session == null ? "" : session.did, cid, ch, remote, 0);
            return;
        }
        for (Map.Entry<Integer, Forward> e : session.forwards.entrySet()) {
            if (e.getValue().ch == ch && e.getValue().remote == remote) {
                emit(ebeeNetGW.eBEENetStatus_PORTOPENED, session.did, cid, ch, remote, e.getKey());
                return;
            }
        }
        String key = session.did + "/" + ch + "/" + remote;
        Forward f = new Forward();
        f.ch = ch;
        f.remote = remote;
        try {
            f.server = bind(localPorts.getOrDefault(key, 0));
        } catch (IOException e) {
            emit(ebeeNetGW.eBEENetStatus_PORTOPEN_ERR, session.did, cid, ch, remote, 0);
            return;
        }
        int local = f.server.getLocalPort();
        localPorts.put(key, local);
        session.forwards.put(local, f);
        Thread t = new Thread(() -> accept(f, target), "ebeeNetGW-" + local);
        t.setDaemon(true);
        t.start();
        emit(ebeeNetGW.eBEENetStatus_PORTOPENED, session.did, cid, ch, remote, local);
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            if (port == 0)
                throw e;
            server.close();
            return bind(0);
        }
        return server;
    }

    private static void accept(Forward f, int target) {
        while (!f.server.isClosed()) {
            Socket app;
            try {
                app = f.server.accept();
            } catch (IOException e) {
                return;
            }
            Socket gateway = new Socket();
            try {
                gateway.connect(new InetSocketAddress(gatewayHost(), target), 3000);
            } catch (IOException e) {
                closeQuietly(app);
                closeQuietly(gateway);
                continue;
            }
            synchronized (f.sockets) {
                f.sockets.add(app);
                f.sockets.add(gateway);
            }
            AtomicInteger open = new AtomicInteger(2);
            pump(f, app, gateway, open);
            pump(f, gateway, app, open);
        }
    }

    // Copies one direction. An end of stream is passed on as a half close; once both directions have
    // ended, or on any error, both sockets are closed.
    private static void pump(Forward f, Socket from, Socket to, AtomicInteger open) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            boolean clean = false;
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
                to.shutdownOutput();
                clean = true;
            } catch (IOException ignored) {
            }
            if (open.decrementAndGet() == 0 || !clean) {
                closeQuietly(from);
                closeQuietly(to);
                synchronized (f.sockets) {
                    f.sockets.remove(from);
                    f.sockets.remove(to);
                }
            }
        }, "ebeeNetGW-pump");
        t.setDaemon(true);
        t.start();
    }

    private static String askDirectory(String line) throws IOException {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(gatewayHost(), Integer.getInteger("ebee.gateway.port", 47000)), 3000);
            s.setSoTimeout(5000);
            s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n')
                reply.write(c);
            if (c == -1 && reply.size() == 0)
                throw new IOException("directory closed without a reply");
            return reply.toString("UTF-8");
        }
    }

    private static String gatewayHost() {
        return System.getProperty("ebee.gateway.host", "127.0.0.1");
    }

    private static void closeAll() {
        for (Session s : sessions.values()) {
            for (Forward f : s.forwards.values())
                f.close();
        }
        sessions.clear();
    }

    private static void emit(int status, String did, int cid, int ch, int remote, int local) {
        ebeeNetGW.ebeeNetGwListener l = listener;
        if (l == null)
            return;
        try {
            l.oneBEENetStatusChanged(status, did, cid, ch, remote, local);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException ignored) {
        }
    }
}
