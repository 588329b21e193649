// Stand-in for the device side of a PPCS P2P session (part of the gateway stand-in program). Frames on the
// link: 1 byte channel, 4 bytes big-endian length, payload. The payloads are ebeeNetService's packets:
// CC 10 sid 00 03 portHi portLo proto 55 opens a device port (answered on channel 0 with
// CC 11 sid 00 03 01 portHi portLo 55, or CC 11 sid 00 01 03 55 for a port the device lacks),
// CC 12 sid lenHi lenLo data 55 carries data to it (length 0, or CC 14, closes it), and the device sends
// CC 13 sid lenHi lenLo data 55 back on channel sid >> 6 (length 0 when its side closes).
package gateway;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class PpcsSession {
    private static final int CHANNELS = 8;

    private final Gateway g;
    private final Socket s;
    private final DataOutputStream out;
    private final Map<Integer, Socket> links = new ConcurrentHashMap<>();

    PpcsSession(Gateway g, Socket s) throws IOException {
        this.g = g;
        this.s = s;
        out = new DataOutputStream(s.getOutputStream());
    }

    void run() {
        byte[][] pending = new byte[CHANNELS][0];
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                int ch = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (ch >= CHANNELS)
                    continue;
                byte[] b = Arrays.copyOf(pending[ch], pending[ch].length + payload.length);
                System.arraycopy(payload, 0, b, pending[ch].length, payload.length);
                pending[ch] = packets(b);
            }
        } catch (IOException e) {
            // session closed
        } finally {
            for (Socket link : links.values())
                GatewayStandIn.close(link);
        }
    }

    // Handles every whole packet in b and returns what is left of a packet still coming.
    private byte[] packets(byte[] b) {
        int i = 0;
        while (i < b.length) {
            if ((b[i] & 0xFF) != 0xCC) {
                i++;
                continue;
            }
            if (i + 5 > b.length)
                break;
            int cmd = b[i + 1] & 0xFF, sid = b[i + 2] & 0xFF, len = ((b[i + 3] & 0xFF) << 8) | (b[i + 4] & 0xFF);
            if (i + 5 + len + 1 > b.length)
                break;
            if ((b[i + 5 + len] & 0xFF) != 0x55) {
                i++;
                continue;
            }
            byte[] data = Arrays.copyOfRange(b, i + 5, i + 5 + len);
            i += 5 + len + 1;
            if (cmd == 0x10 && len >= 2)
                open(sid, ((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
            else if (cmd == 0x12 && len > 0)
                forward(sid, data);
            else if (cmd == 0x12 || cmd == 0x14)
                GatewayStandIn.close(links.remove(sid & 0x3F));
        }
        return Arrays.copyOfRange(b, i, b.length);
    }

    private void open(int sid, int remote) {
        int port = g.port(remote);
        Socket link = null;
        if (port != 0) {
            try {
                link = new Socket(g.owner.host, port);
            } catch (IOException e) {
                link = null;
            }
        }
        if (link == null) {
            send(0, new byte[]{(byte) 0xCC, 0x11, (byte) sid, 0, 1, 0x03, 0x55});
            return;
        }
        GatewayStandIn.close(links.put(sid & 0x3F, link));
        send(0, new byte[]{(byte) 0xCC, 0x11, (byte) sid, 0, 3, 0x01, (byte) (remote >> 8), (byte) remote, 0x55});
        Socket opened = link;
        GatewayStandIn.thread(() -> back(sid, opened));
    }

    private void forward(int sid, byte[] data) {
        Socket link = links.get(sid & 0x3F);
        if (link == null)
            return;
        try {
            link.getOutputStream().write(data);
            link.getOutputStream().flush();
        } catch (IOException e) {
            GatewayStandIn.close(links.remove(sid & 0x3F));
        }
    }

    // What the device's service sends goes back as data packets on the port's channel.
    private void back(int sid, Socket link) {
        int ch = sid >> 6;
        try {
            // the app files the port only after it has seen the open answer
            Thread.sleep(200);
            InputStream in = link.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                byte[] p = new byte[n + 6];
                p[0] = (byte) 0xCC;
                p[1] = 0x13;
                p[2] = (byte) sid;
                p[3] = (byte) (n >> 8);
                p[4] = (byte) n;
                System.arraycopy(buf, 0, p, 5, n);
                p[n + 5] = 0x55;
                send(ch, p);
            }
        } catch (IOException | InterruptedException e) {
            // closed
        }
        if (links.remove(sid & 0x3F, link))
            send(ch, new byte[]{(byte) 0xCC, 0x13, (byte) sid, 0, 0, 0x55});
        GatewayStandIn.close(link);
    }

    private void send(int ch, byte[] payload) {
        try {
            synchronized (out) {
                out.writeByte(ch);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            }
        } catch (IOException e) {
            GatewayStandIn.close(s);
        }
    }
}
