// Stand-in for the PPCS P2P SDK (com.p2p.pppp_api.PPCS_APIs, native): a session is a TCP connection to the
// gateway stand-in's directory (ebee.gateway.host, ebee.gateway.port) opened with "PPCS <did>"; after "OK"
// both sides send frames of 1 byte channel, 4 bytes big-endian length, payload. Received bytes wait in a
// queue per channel until PPCS_Read takes them.
package com.p2p.pppp_api;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Emulates the native P2P calls over one TCP stream per session to a gateway set by system
 * properties, so arguments that steer the real SDK's networking do nothing here: the init
 * parameter, the UDP ports and the LAN-search flag.
 */
public class PPCS_APIs {
    private static final int ERROR_PPCS_SUCCESSFUL = 0;
    private static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    private static final int ERROR_PPCS_ALREADY_INITIALIZED = -2;
    private static final int ERROR_PPCS_TIME_OUT = -3;
    private static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    private static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    private static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    private static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    private static final int ERROR_PPCS_SESSION_CLOSED_CALLED = -14;

    private static final int CHANNELS = 8;

    private static volatile boolean initialized;
    private static int nextHandle = 1;
    private static final Map<Integer, Session> sessions = new HashMap<>();

    private static class Session {
        Socket socket;
        DataOutputStream out;
        final byte[][] data = new byte[CHANNELS][0];
        final int[] count = new int[CHANNELS];
        boolean closedRemote;
        boolean closedCalled;
    }

    /**
     * A fixed number, not the version the native library reports.
     */
    public static int PPCS_GetAPIVersion() {
        return 0x01000000;
    }

    public static synchronized int PPCS_Initialize(byte[] param) {
        if (initialized)
            return ERROR_PPCS_ALREADY_INITIALIZED;
        initialized = true;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_DeInitialize() {
        ArrayList<Integer> handles;
        synchronized (PPCS_APIs.class) {
            if (!initialized)
                return ERROR_PPCS_NOT_INITIALIZED;
            initialized = false;
            handles = new ArrayList<>(sessions.keySet());
        }
        for (int handle : handles)
            PPCS_Close(handle);
        return ERROR_PPCS_SUCCESSFUL;
    }

    // Loopback only: no Internet check, no NAT probe, no WAN address; the server hello is a TCP connect to the
    // directory port.
    public static int PPCS_NetworkDetect(st_PPCS_NetInfo info, int udpPort) {
        if (!initialized)
            return ERROR_PPCS_NOT_INITIALIZED;
        info.bFlagInternet = 0;
        info.NAT_Type = 0;
        info.MyWanIP = "0.0.0.0";
        info.MyLanIP = InetAddress.getLoopbackAddress().getHostAddress();
        try {
            InetAddress server = InetAddress.getByName(host());
            info.bFlagHostResolved = 1;
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(server, port()), 3000);
                info.bFlagServerHello = 1;
                info.MyLanIP = s.getLocalAddress().getHostAddress();
            }
        } catch (IOException ignored) {
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Unlike the native SDK's varied connect errors, any failure to reach the gateway or read its
     * reply returns the time-out code, whatever the cause, and a refusal returns the gateway's
     * negative code or device-not-online.
     */
    public static int PPCS_Connect(String did, byte enableLanSearch, int udpPort) {
        if (!initialized)
            return ERROR_PPCS_NOT_INITIALIZED;
        Socket socket = new Socket();
        String reply;
        try {
            socket.connect(new InetSocketAddress(host(), port()), 3000);
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("PPCS " + did + "\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            // byte by byte, so nothing after the line is taken from the stream
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n')
                line.write(c);
            reply = line.toString("UTF-8").trim();
            socket.setSoTimeout(0);
        } catch (IOException e) {
            close(socket);
            return ERROR_PPCS_TIME_OUT;
        }
        if (!reply.equals("OK")) {
            close(socket);
            String[] words = reply.split("\\s+");
            try {
                int code = Integer.parseInt(words[1]);
                return code < 0 ? code : ERROR_PPCS_DEVICE_NOT_ONLINE;
            } catch (RuntimeException e) {
                return ERROR_PPCS_DEVICE_NOT_ONLINE;
            }
        }
        Session session = new Session();
        session.socket = socket;
        int handle;
        try {
            session.out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            synchronized (PPCS_APIs.class) {
                handle = nextHandle++;
                sessions.put(handle, session);
            }
            Thread reader = new Thread(() -> receive(session, in), "PPCS-" + handle);
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            close(socket);
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        return handle;
    }

    public static int PPCS_Check(int handle, st_PPCS_Session info) {
        Session s = session(handle);
        if (s == null)
            return initialized ? ERROR_PPCS_INVALID_SESSION_HANDLE : ERROR_PPCS_NOT_INITIALIZED;
        synchronized (s) {
            if (s.closedRemote)
                return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        // Reports the gateway's address and port rather than the device's, and always Mode 0.
        info.RemoteIP = s.socket.getInetAddress().getHostAddress();
        info.RemotePort = s.socket.getPort();
        info.Mode = 0;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Close(int handle) {
        Session s;
        synchronized (PPCS_APIs.class) {
            s = sessions.remove(handle);
        }
        if (s == null)
            return initialized ? ERROR_PPCS_INVALID_SESSION_HANDLE : ERROR_PPCS_NOT_INITIALIZED;
        synchronized (s) {
            s.closedCalled = true;
            s.notifyAll();
        }
        close(s.socket);
        return ERROR_PPCS_SUCCESSFUL;
    }

    // Waits up to timeoutMs for size[0] bytes on the channel. Returns 0 with all of them, or -3 with the
    // fewer that came (size[0] says how many); a closed session reports its error once its queue is empty.
    public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Session s = session(handle);
        int want = size[0];
        size[0] = 0;
        if (s == null)
            return initialized ? ERROR_PPCS_INVALID_SESSION_HANDLE : ERROR_PPCS_NOT_INITIALIZED;
        if (channel < 0 || channel >= CHANNELS)
            return ERROR_PPCS_INVALID_PARAMETER;
        long deadline = System.currentTimeMillis() + Math.max(timeoutMs, 0);
        synchronized (s) {
            while (s.count[channel] < want && !s.closedRemote && !s.closedCalled) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    break;
                try {
                    s.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            int n = Math.min(want, s.count[channel]);
            System.arraycopy(s.data[channel], 0, buf, 0, n);
            System.arraycopy(s.data[channel], n, s.data[channel], 0, s.count[channel] - n);
            s.count[channel] -= n;
            size[0] = n;
            if (n == want)
                return ERROR_PPCS_SUCCESSFUL;
            if (n == 0 && s.closedCalled)
                return ERROR_PPCS_SESSION_CLOSED_CALLED;
            if (n == 0 && s.closedRemote)
                return ERROR_PPCS_SESSION_CLOSED_REMOTE;
            return ERROR_PPCS_TIME_OUT;
        }
    }

    // Sends one frame; returns the number of bytes written.
    public static int PPCS_Write(int handle, byte channel, byte[] buf, int size) {
        Session s = session(handle);
        if (s == null)
            return initialized ? ERROR_PPCS_INVALID_SESSION_HANDLE : ERROR_PPCS_NOT_INITIALIZED;
        if (channel < 0 || channel >= CHANNELS || size < 0)
            return ERROR_PPCS_INVALID_PARAMETER;
        synchronized (s) {
            if (s.closedRemote)
                return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        try {
            synchronized (s.out) {
                s.out.writeByte(channel);
                s.out.writeInt(size);
                s.out.write(buf, 0, size);
                s.out.flush();
            }
        } catch (IOException e) {
            synchronized (s) {
                s.closedRemote = true;
                s.notifyAll();
            }
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        return size;
    }

    // recvSize: bytes received on the channel and not read yet; sendSize: bytes not sent yet (writes go
    // out at once, so 0).
    public static int PPCS_Check_Buffer(int handle, byte channel, int[] recvSize, int[] sendSize) {
        Session s = session(handle);
        if (s == null)
            return initialized ? ERROR_PPCS_INVALID_SESSION_HANDLE : ERROR_PPCS_NOT_INITIALIZED;
        if (channel < 0 || channel >= CHANNELS)
            return ERROR_PPCS_INVALID_PARAMETER;
        synchronized (s) {
            if (s.closedRemote)
                return ERROR_PPCS_SESSION_CLOSED_REMOTE;
            recvSize[0] = s.count[channel];
            sendSize[0] = 0;
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    private static void receive(Session s, DataInputStream in) {
        try {
            while (true) {
                int channel = in.readUnsignedByte();
                int len = in.readInt();
                byte[] payload = new byte[len];
                in.readFully(payload);
                if (channel >= CHANNELS)
                    continue;
                synchronized (s) {
                    int need = s.count[channel] + len;
                    if (need > s.data[channel].length)
                        s.data[channel] = Arrays.copyOf(s.data[channel], Math.max(need, s.data[channel].length * 2));
                    System.arraycopy(payload, 0, s.data[channel], s.count[channel], len);
                    s.count[channel] = need;
                    s.notifyAll();
                }
            }
        } catch (IOException e) {
            synchronized (s) {
                s.closedRemote = true;
                s.notifyAll();
            }
        }
    }

    private static synchronized Session session(int handle) {
        return sessions.get(handle);
    }

    private static String host() {
        return System.getProperty("ebee.gateway.host", "127.0.0.1");
    }

    private static int port() {
        return Integer.getInteger("ebee.gateway.port", 47000);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
