// Stand-in for a camera gateway's RTSP server (part of the gateway stand-in program): RTSP/1.0 over TCP with
// OPTIONS, DESCRIBE (one JPEG video track, RTP/AVP 26), SETUP (interleaved 0-1), PLAY and TEARDOWN on any path;
// after PLAY it sends about ten frames a second, each '$' 0 len + a 12-byte RTP header + one whole JPEG it draws
// (the gateway's name and the time).
package gateway;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Serves one RTSP connection to a camera gateway's port: run reads each request head up to a blank
 * line and answers with the CSeq echoed. A PLAY starts a thread that writes a freshly drawn JPEG
 * frame about every 100 ms on interleaved channel 0, until TEARDOWN or the connection ends. Unlike
 * a full RTSP server, it ignores the request path and the client's Transport header, answers every
 * SETUP with interleaved 0-1, never checks the Session header, and discards any interleaved data
 * from the client.
 */
class Rtsp {
    private final Gateway g;
    private final Socket s;
    private final String session = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
    private volatile Thread player;

    Rtsp(Gateway g, Socket s) {
        this.g = g;
        this.s = s;
    }

    void run() {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == '$') {
                    // interleaved RTCP from the client
                    in.read();
                    int len = (in.read() << 8) | in.read();
                    in.skipNBytes(len);
                    continue;
                }
                StringBuilder head = new StringBuilder().append((char) b);
                while (head.indexOf("\r\n\r\n") < 0 && head.indexOf("\n\n") < 0) {
                    int c = in.read();
                    if (c == -1)
                        return;
                    head.append((char) c);
                }
                String[] lines = head.toString().trim().split("\r?\n");
                String[] request = lines[0].split(" ");
                String cseq = "0";
                int length = 0;
                for (String line : lines) {
                    int colon = line.indexOf(':');
                    if (colon < 0)
                        continue;
                    String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
                    if (name.equalsIgnoreCase("CSeq"))
                        cseq = value;
                    else if (name.equalsIgnoreCase("Content-Length"))
                        length = Integer.parseInt(value);
                }
                in.skipNBytes(length);
                String method = request[0], url = request.length > 1 ? request[1] : "*";
                String status = "200 OK", headers = "", body = "";
                switch (method) {
                    case "OPTIONS":
                        headers = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n";
                        break;
                    case "DESCRIBE":
                        body = "v=0\r\no=- 0 0 IN IP4 " + g.owner.host + "\r\ns=" + g.friendlyName + "\r\nc=IN IP4 0.0.0.0\r\n"
                                + "t=0 0\r\nm=video 0 RTP/AVP 26\r\na=control:track1\r\n";
                        headers = "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n";
                        break;
                    case "SETUP":
                        headers = "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + session + "\r\n";
                        break;
                    case "PLAY":
                        headers = "Session: " + session + "\r\nRange: npt=0.000-\r\n";
                        break;
                    case "TEARDOWN":
                    case "GET_PARAMETER":
                    case "SET_PARAMETER":
                        headers = "Session: " + session + "\r\n";
                        break;
                    default:
                        status = "405 Method Not Allowed";
                        break;
                }
                byte[] content = body.getBytes(StandardCharsets.UTF_8);
                String response = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers
                        + (content.length > 0 ? "Content-Length: " + content.length + "\r\n" : "") + "\r\n";
                synchronized (out) {
                    out.write(response.getBytes(StandardCharsets.UTF_8));
                    out.write(content);
                    out.flush();
                }
                if (method.equals("PLAY") && player == null) {
                    player = GatewayStandIn.thread(() -> play(out));
                } else if (method.equals("TEARDOWN") && player != null) {
                    player.interrupt();
                    player = null;
                }
            }
        } catch (IOException e) {
            // closed
        } finally {
            if (player != null)
                player.interrupt();
        }
    }

    private void play(OutputStream out) {
        int seq = 0, ssrc = new Random().nextInt();
        long start = System.currentTimeMillis();
        SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        try {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] jpeg = jpeg(320, 180, g.friendlyName, clock.format(new Date()));
                int len = 12 + jpeg.length;
                ByteBuffer frame = ByteBuffer.allocate(4 + len);
                frame.put((byte) '$').put((byte) 0).putShort((short) len);
                frame.put((byte) 0x80).put((byte) (0x80 | 26)).putShort((short) seq++)
                        .putInt((int) ((System.currentTimeMillis() - start) * 90)).putInt(ssrc).put(jpeg);
                synchronized (out) {
                    out.write(frame.array());
                    out.flush();
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // stopped
        }
    }

    /** A picture with two lines of text, as JPEG bytes. */
    static byte[] jpeg(int width, int height, String title, String line) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = image.createGraphics();
        gr.setColor(new Color(32, 64, 96));
        gr.fillRect(0, 0, width, height);
        gr.setColor(Color.WHITE);
        gr.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 8));
        gr.drawString(title, width / 20, height * 2 / 5);
        gr.drawString(line, width / 20, height * 3 / 4);
        gr.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
