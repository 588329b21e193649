// Stand-in for libVLC's MediaPlayer (native in the real library): plays its Media on its own thread.
// rtsp:// speaks RTSP/1.0 over TCP (DESCRIBE, SETUP with interleaved RTP, PLAY, TEARDOWN on stop; a 401 is
// answered with the LibVLC's --rtsp-user/--rtsp-pwd) and takes each RTP payload as one JPEG frame, as the
// gateway stand-in sends them; time comes from the RTP timestamps. http:// (a 401's Basic or Digest challenge
// answered with the URL's user info) and files are read through, the length taken from the MP4 header (mvhd
// duration / timescale, 0 when there is none), then played by Android's clock (SystemClock, which Robolectric
// moves as its looper idles). The Media gets the states (opening, playing, paused, stopped, ended at the end,
// error when it cannot be opened); frames are drawn into the attached view or surface when there is one, and
// written to the recording that record() opens (as libVLC's record(dir); RecordEvent uses it).
package org.videolan.libvlc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlayer {
    private static final int MOOV = 0x6d6f6f76;
    private static final int MVHD = 0x6d766864;

    private final LibVLC libVLC;
    private final VLCVout vout = new VLCVout();
    private Media media;
    private Reader reader;
    private AviRecorder recorder;
    private boolean paused;
    private long timeBase;
    private long timeSince;
    private long length;
    private float scale;
    private String aspectRatio;
    private volatile boolean videoTrackEnabled = true;
    private int volume = 100;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public synchronized Media getMedia() {
        return media;
    }

    public synchronized void play() {
        int state = media.getState();
        if (state == Media.PAUSED) {
            paused = false;
            timeSince = SystemClock.elapsedRealtime();
            media.setState(Media.PLAYING);
            return;
        }
        if (state == Media.OPENING || state == Media.PLAYING) return;
        stop();
        paused = false;
        timeBase = 0;
        length = 0;
        reader = new Reader(media);
        media.setState(Media.OPENING);
        reader.start();
    }

    public synchronized void pause() {
        if (media == null || media.getState() != Media.PLAYING) return;
        timeBase = getTime();
        paused = true;
        media.setState(Media.PAUSED);
    }

    public synchronized void stop() {
        if (reader == null) return;
        reader.cancel();
        reader = null;
        closeRecorder();
        media.setState(Media.STOPPED);
    }

    public synchronized boolean isPlaying() {
        return media != null && media.getState() == Media.PLAYING;
    }

    public synchronized long getTime() {
        if (media == null || media.getState() != Media.PLAYING) return timeBase;
        long time = timeBase + SystemClock.elapsedRealtime() - timeSince;
        return length > 0 ? Math.min(time, length) : time;
    }

    /**
     * This moves only the clock and does not seek in the stream: a file's wait for its end just
     * continues from the new time, and on rtsp the next frame's timestamp replaces it. libVLC
     * seeks in the media itself.
     */
    public synchronized void setTime(long time) {
        timeBase = time;
        timeSince = SystemClock.elapsedRealtime();
    }

    public synchronized long getLength() {
        return length;
    }

    public synchronized int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    /**
     * The scale is stored but never used when drawing, where each frame is stretched over the
     * whole surface; in libVLC the scale factor resizes the video, and 0 fits it to the window.
     */
    public synchronized void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The ratio is stored but not applied, so frames still fill the surface whatever it says;
     * libVLC forces the given aspect ratio on the video it shows.
     */
    public synchronized void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * This only stops frames from being drawn, while they still move the clock and go to any
     * recording; libVLC selects or deselects the video track instead.
     */
    public void setVideoTrackEnabled(boolean enabled) {
        videoTrackEnabled = enabled;
    }

    /** Starts writing the video read from now on to an AVI file in directory; null ends the recording. */
    public synchronized boolean record(String directory) {
        closeRecorder();
        if (directory == null) return true;
        try {
            recorder = new AviRecorder(new File(directory, "vlc-record-" + System.currentTimeMillis() + ".avi"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void release() {
        stop();
        vout.detachViews();
    }

    private void closeRecorder() {
        if (recorder == null) return;
        try {
            recorder.close();
        } catch (IOException ignored) {
            // The file stays as far as it was written.
        }
        recorder = null;
    }

    /** Reads one Media from its start to its end or to stop(); its results count only while it is the player's reader. */
    private class Reader extends Thread {
        private final Media media;
        private volatile boolean cancelled;
        private volatile Closeable closer;
        private boolean playing;
        private int cseq;
        private String challenge;

        Reader(Media media) {
            super("MediaPlayer " + media.uri);
            setDaemon(true);
            this.media = media;
        }

        void cancel() {
            cancelled = true;
            try {
                if (closer != null) closer.close();
            } catch (IOException ignored) {
                // The read it was meant to end fails on its own.
            }
        }

        @Override
        public void run() {
            try {
                String scheme = media.uri.getScheme();
                if ("rtsp".equals(scheme)) {
                    readRtsp();
                } else if ("http".equals(scheme)) {
                    readFile(openHttp());
                } else {
                    readFile(new FileInputStream(media.uri.getPath()));
                }
                finish(Media.ENDED);
            } catch (Exception e) {
                finish(playing ? Media.ENDED : Media.ERROR);
            }
        }

        private void startPlaying() {
            playing = true;
            synchronized (MediaPlayer.this) {
                if (reader != this) return;
                timeSince = SystemClock.elapsedRealtime();
                media.setState(Media.PLAYING);
            }
        }

        private void finish(int state) {
            synchronized (MediaPlayer.this) {
                if (reader != this) return;
                timeBase = getTime();
                closeRecorder();
                media.setState(state);
            }
        }

        private void frame(byte[] jpeg, long time) {
            synchronized (MediaPlayer.this) {
                if (reader != this) return;
                if (recorder != null) {
                    try {
                        recorder.add(jpeg, time);
                    } catch (IOException e) {
                        closeRecorder();
                    }
                }
                if (paused) return;
                timeBase = time;
                timeSince = SystemClock.elapsedRealtime();
            }
            if (videoTrackEnabled) vout.draw(jpeg);
        }

        private InputStream openHttp() throws IOException {
            Uri uri = media.uri;
            String path = uri.getEncodedPath() + (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "");
            URL url = new URL("http", uri.getHost(), uri.getPort(), path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            closer = connection::disconnect;
            int code = connection.getResponseCode();
            String userInfo = uri.getUserInfo();
            if (code == 401 && userInfo != null) {
                String[] credentials = userInfo.split(":", 2);
                String auth = authorization(connection.getHeaderField("WWW-Authenticate"), credentials[0],
                        credentials.length > 1 ? credentials[1] : "", "GET", path);
                connection.disconnect();
                HttpURLConnection retry = (HttpURLConnection) url.openConnection();
                retry.setRequestProperty("Authorization", auth);
                closer = retry::disconnect;
                connection = retry;
                code = connection.getResponseCode();
            }
            if (code != 200) throw new IOException("HTTP " + code);
            return connection.getInputStream();
        }

        /**
         * Files and http bodies are read only for the MP4 length and then timed by the clock, so
         * nothing from them is decoded, drawn or recorded; libVLC decodes and shows their video.
         */
        private void readFile(InputStream in) throws IOException, InterruptedException {
            if (closer == null) closer = in;
            long mp4Length = mp4Length(new DataInputStream(new BufferedInputStream(in)));
            in.close();
            synchronized (MediaPlayer.this) {
                if (reader == this) length = mp4Length;
            }
            startPlaying();
            while (!cancelled && getTime() < mp4Length) {
                Thread.sleep(50);
            }
        }

        private void readRtsp() throws IOException {
            Uri uri = media.uri;
            String url = uri.toString();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : 554), 5000);
                closer = socket::shutdownInput;
                if (cancelled) return;
                InputStream in = new BufferedInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();

                Map<String, String> describe = rtsp(in, out, "DESCRIBE", url, "Accept: application/sdp\r\n");
                String control = null;
                boolean video = false;
                for (String line : describe.get("body").split("\r?\n")) {
                    if (line.startsWith("m=")) video = line.startsWith("m=video");
                    else if (video && line.startsWith("a=control:")) control = line.substring(10).trim();
                }
                String base = describe.containsKey("content-base") ? describe.get("content-base") : url;
                String track = control == null || control.equals("*") ? url
                        : control.startsWith("rtsp://") ? control
                        : base + (base.endsWith("/") ? "" : "/") + control;
                String session = rtsp(in, out, "SETUP", track, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n")
                        .get("session").split(";")[0].trim();
                rtsp(in, out, "PLAY", url, "Session: " + session + "\r\nRange: npt=0.000-\r\n");

                long firstTimestamp = -1;
                while (!cancelled) {
                    int b = in.read();
                    if (b < 0) break;
                    if (b != '$') {
                        readResponse(in);
                        continue;
                    }
                    int channel = in.read();
                    int size = (in.read() << 8) | in.read();
                    byte[] packet = readFully(in, size);
                    if (channel != 0 || size < 12) continue;
                    int offset = 12 + 4 * (packet[0] & 0x0F);
                    if ((packet[0] & 0x10) != 0) {
                        offset += 4 + 4 * (((packet[offset + 2] & 0xFF) << 8) | (packet[offset + 3] & 0xFF));
                    }
                    long timestamp = ((packet[4] & 0xFFL) << 24) | ((packet[5] & 0xFF) << 16)
                            | ((packet[6] & 0xFF) << 8) | (packet[7] & 0xFF);
                    if (firstTimestamp < 0) {
                        firstTimestamp = timestamp;
                        startPlaying();
                    }
                    frame(Arrays.copyOfRange(packet, offset, size), ((timestamp - firstTimestamp) & 0xFFFFFFFFL) / 90);
                }
                if (cancelled) {
                    send(out, "TEARDOWN", url, "Session: " + session + "\r\n");
                }
            }
        }

        private Map<String, String> rtsp(InputStream in, OutputStream out, String method, String url, String headers)
                throws IOException {
            send(out, method, url, headers);
            Map<String, String> response = readResponse(in);
            String user = media.libVLC.getOption("--rtsp-user");
            if ("401".equals(response.get("status")) && user != null && challenge == null) {
                challenge = response.get("www-authenticate");
                send(out, method, url, headers);
                response = readResponse(in);
            }
            if (!"200".equals(response.get("status"))) throw new IOException(method + " " + response.get("status"));
            return response;
        }

        private void send(OutputStream out, String method, String url, String headers) throws IOException {
            StringBuilder request = new StringBuilder();
            request.append(method).append(' ').append(url).append(" RTSP/1.0\r\n");
            request.append("CSeq: ").append(++cseq).append("\r\n");
            request.append("User-Agent: LibVLC stand-in\r\n");
            if (challenge != null) {
                String password = media.libVLC.getOption("--rtsp-pwd");
                request.append("Authorization: ").append(authorization(challenge, media.libVLC.getOption("--rtsp-user"),
                        password != null ? password : "", method, url)).append("\r\n");
            }
            request.append(headers).append("\r\n");
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Status (key "status"), headers (lower-case keys) and body (key "body") of one RTSP message. */
    private static Map<String, String> readResponse(InputStream in) throws IOException {
        Map<String, String> response = new HashMap<>();
        String[] status = readLine(in).split(" ");
        response.put("status", status.length > 1 ? status[1] : "");
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) response.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        int contentLength = response.containsKey("content-length") ? Integer.parseInt(response.get("content-length")) : 0;
        response.put("body", new String(readFully(in, contentLength), StandardCharsets.UTF_8));
        return response;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new EOFException();
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        new DataInputStream(in).readFully(data);
        return data;
    }

    /** Reads the stream through; the length in ms from the moov box's mvhd, 0 when there is none. */
    private static long mp4Length(DataInputStream in) throws IOException {
        long length = 0;
        try {
            while (true) {
                long size = in.readInt() & 0xFFFFFFFFL;
                int type = in.readInt();
                long body = size == 1 ? in.readLong() - 16 : size - 8;
                if (type == MOOV && body > 0 && body < Integer.MAX_VALUE) {
                    length = mvhdLength(readFully(in, (int) body));
                } else if (size == 0 || body < 0) {
                    in.transferTo(OutputStream.nullOutputStream());
                    return length;
                } else {
                    in.skipNBytes(body);
                }
            }
        } catch (EOFException e) {
            // The end of the stream, or of what was not an MP4.
            return length;
        }
    }

    private static long mvhdLength(byte[] moov) {
        int offset = 0;
        while (offset + 8 <= moov.length) {
            int size = readInt(moov, offset);
            if (readInt(moov, offset + 4) == MVHD) {
                if (moov[offset + 8] == 1) {
                    long duration = ((long) readInt(moov, offset + 32) << 32) | (readInt(moov, offset + 36) & 0xFFFFFFFFL);
                    return duration * 1000 / (readInt(moov, offset + 28) & 0xFFFFFFFFL);
                }
                return (readInt(moov, offset + 24) & 0xFFFFFFFFL) * 1000 / (readInt(moov, offset + 20) & 0xFFFFFFFFL);
            }
            if (size < 8) break;
            offset += size;
        }
        return 0;
    }

    private static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    /** The Authorization value for a challenge: Digest (MD5, qop auth) when asked for, else Basic. */
    private static String authorization(String challenge, String user, String password, String method, String uri) {
        if (challenge == null || !challenge.regionMatches(true, 0, "Digest", 0, 6)) {
            return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        Map<String, String> params = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(challenge.substring(6));
        while (m.find()) params.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        String realm = params.get("realm");
        String nonce = params.get("nonce");
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String header = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
        if (params.containsKey("qop")) {
            String cnonce = Long.toHexString(System.nanoTime());
            header += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\""
                    + md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
        } else {
            header += ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
        }
        if (params.containsKey("opaque")) header += ", opaque=\"" + params.get("opaque") + "\"";
        return header;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private class VLCVout implements IVLCVout {
        private TextureView videoView;
        private Surface videoSurface;
        private SurfaceTexture videoSurfaceTexture;
        private SurfaceTexture drawnTexture;
        private Surface textureSurface;
        private int width, height;
        private boolean attached;

        @Override
        public synchronized void setVideoView(TextureView videoView) {
            this.videoView = videoView;
            videoSurface = null;
            videoSurfaceTexture = null;
        }

        @Override
        public synchronized void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
            this.videoSurface = videoSurface;
            videoView = null;
            videoSurfaceTexture = null;
        }

        @Override
        public synchronized void setVideoSurface(SurfaceTexture videoSurfaceTexture) {
            this.videoSurfaceTexture = videoSurfaceTexture;
            videoView = null;
            videoSurface = null;
        }

        @Override
        public synchronized void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public synchronized void attachViews() {
            attached = true;
        }

        @Override
        public synchronized void detachViews() {
            attached = false;
            if (textureSurface != null) textureSurface.release();
            textureSurface = null;
            drawnTexture = null;
        }

        /** Draws a frame on the reader's thread; without a surface (a view not shown, or no surfaces on this JVM) it is not drawn. */
        synchronized void draw(byte[] jpeg) {
            if (!attached) return;
            try {
                Surface surface = videoSurface;
                if (surface == null) {
                    SurfaceTexture texture = videoView != null ? videoView.getSurfaceTexture() : videoSurfaceTexture;
                    if (texture == null) return;
                    if (texture != drawnTexture) {
                        textureSurface = new Surface(texture);
                        drawnTexture = texture;
                    }
                    surface = textureSurface;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (bitmap == null) return;
                Canvas canvas = surface.lockCanvas(null);
                Rect target = canvas.getWidth() > 0 ? new Rect(0, 0, canvas.getWidth(), canvas.getHeight())
                        : new Rect(0, 0, width, height);
                canvas.drawBitmap(bitmap, null, target, null);
                surface.unlockCanvasAndPost(canvas);
            } catch (RuntimeException | LinkageError e) {
                // The frame is dropped; the stream goes on.
            }
        }
    }
}
