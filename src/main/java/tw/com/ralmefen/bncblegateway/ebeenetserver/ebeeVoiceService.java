/*
 * Captures 8 kHz mono 16-bit microphone audio, passes it through a G711UCodec encoder and streams
 * the bytes over a TCP socket to a port on the loopback address. takl_open_port must connect
 * first, because both streaming loops write through the shared clientSocket and bw, and talk_close
 * later closes them. The static IS_RUN flag picks the mode. talk_start streams under 1;
 * start_alert streams under 3, after first sending a given byte clip and calling ready() on the
 * listener; talk_stop sets 2 so the running loop exits. Each worker thread resets IS_RUN to 0 and
 * releases its AudioRecord when it finishes.
 */
package tw.com.ralmefen.bncblegateway.ebeenetserver;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class ebeeVoiceService {
    private Encoder encoder;

    private int sampleRate = 8000;    // 8k
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Sized by AudioTrack but used as the recording chunk length. The worker threads recompute it,
     * then overwrite it with each read's sample count.
     */
    private int minBufSize = AudioTrack.getMinBufferSize(sampleRate,
        channelConfig, audioFormat);

    private Socket clientSocket = null;
    private BufferedOutputStream bw;
    private short[] buffer;
    private byte[] outBuffer;
    private AudioRecord recorder;

    private AcousticEchoCanceler m_canceler = null;
    private VoiceListener voiceListener;

    /**
     * Shared by every instance. Its values are 0 idle, 1 talk_start streaming, 2 stop requested,
     * and 3 alert mode. Both start methods refuse to begin unless it is 0.
     */
    public static byte IS_RUN = 0;
    public static Thread streamThread = null;
    public static Thread startThread = null;

    public interface VoiceListener {
        void ready();
    }

    public void setVoiceListener(VoiceListener voiceListener) {
        this.voiceListener = voiceListener;
    }

    public void talk_stop() {

        // Setting 2 rather than 0 makes both loops, which test for 1 or 3, exit while IS_RUN stays
        // non-zero. No new start can begin until the worker's finally block resets it.
        if (IS_RUN != 0)
            IS_RUN = 2;

        try {
            // Waits at most 3 seconds, and only for the start_alert thread; a talk_start thread is
            // not joined. If no alert thread was ever started, the exception from the null
            // reference is caught and ignored.
            startThread.join(3000);
        } catch (Exception e) {
        }
    }

    /**
     * The connect runs on a new thread, so this returns before clientSocket and bw are set. A
     * stream started too early hits a null socket, and its worker ends with IS_RUN back at 0.
     */
    public void takl_open_port(final int servPort) {


        InetAddress ip = null;

        try {
            // Always the loopback address, so servPort must belong to a server on this same
            // device.
            ip =  InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        final InetAddress address = ip;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    clientSocket = new Socket(address, servPort);
                    bw = new BufferedOutputStream(clientSocket.getOutputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * Runs on a background thread and leaves IS_RUN alone, so a running loop stops only when its
     * next write or flush fails.
     */
    public void talk_close() {
        Runnable run = new Runnable() {
            @Override
            public void run() {

                try {
                    if (clientSocket != null && !clientSocket.isClosed())
                        clientSocket.close();

                    if (bw != null)
                        bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        };

        new Thread(run).start();
    }

    private Handler handler;

    private  byte[] alert_sound;

    /**
     * Sends the given clip first, then keeps streaming the microphone until talk_stop. ready()
     * fires once the whole clip has been written.
     */
    public void start_alert(byte[] sound) {
        alert_sound = new byte[sound.length];
        alert_sound = sound;
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one. Only sendVoice uses it.
        handler = new Handler();

        ShowMessenge.DbgLogAssert("ebeeVoiceService", "start_alert");

        // The clip and handler are stored even when a session is already running; only the thread
        // start is skipped.
        if (IS_RUN != 0)
            return;

        // Set before the thread starts, so a second call sees a non-zero state at once.
        IS_RUN = 3;
        play_alert = true;
        ShowMessenge.DbgLogAssert("ebeeVoiceService", "startThread start");
        startThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    ShowMessenge.DbgLogAssert("ebeeVoiceService", "start");
                    minBufSize = AudioTrack.getMinBufferSize(sampleRate,
                        channelConfig, audioFormat);

                    ShowMessenge.DbgLogAssert("ebeeVoiceService", "minBufSize:"
                        + minBufSize);
                    // Holds up to minBufSize 16-bit samples per read. outBuffer below has the same
                    // count in bytes for the encoded output.
                    buffer = new short[minBufSize];

                    // 指定MediaRecorder進行錄音的音頻來源是MIC，也就是手機的麥克風。（並非所有的手機都可以正常錄制）
                    recorder = new AudioRecord(
                        MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                        audioFormat, minBufSize * 10);

                    encoder = new G711UCodec();
                    outBuffer = new byte[minBufSize];

                    recorder.startRecording();

                    try {
                        // Socket.isConnected stays true once a connection has been made, so this
                        // loop ends when IS_RUN leaves 3 or a write throws.
                        while (IS_RUN == 3 && clientSocket.isConnected()) {

                            // The clip goes out once at the start of the session. After play_alert
                            // drops to false, every later pass streams the microphone.
                            if (play_alert) {

                                // Sends the sound in minBufSize-byte chunks, the last one shorter.
                                // For example, 1000 bytes with minBufSize 320 sends offsets 0, 320,
                                // 640 and 960, the last with 40 bytes.
                                for (int i = 0; ; ) {

                                    // A fresh zeroed array per chunk; only len bytes of it are
                                    // written.
                                    byte[] sounds = new byte[minBufSize];

                                    if (i < sound.length) {


                                        int len = Math.min(minBufSize, sound.length - i);
                                        System.arraycopy(sound, i, sounds, 0, len);

                                        ShowMessenge.DbgLogAssert("ebeeVoiceService", "sounds len=" + sounds.length);

                                        bw.write(sounds, 0, len);
                                        bw.flush();

                                        i = i + minBufSize;
                                    }
                                    else {
                                        play_alert = false;
                                        // ready() is called on this worker thread, not on the
                                        // caller's thread.
                                        if (voiceListener != null)
                                            voiceListener.ready();
                                        break;
                                    }
                                }
                                // Re-checks IS_RUN and the socket before the first microphone
                                // read.
                                continue;
                            }

                            // read returns the number of shorts actually read, or a negative error
                            // code. That count replaces minBufSize and becomes the encode length.
                            minBufSize = recorder.read(buffer, 0,
                                buffer.length);

                            encoder.encode(buffer, minBufSize, outBuffer, 0);

                            Log.d("ebeeVoiceService", "len=" + outBuffer.length);

                            // Always writes outBuffer.length bytes, not the count just encoded.
                            bw.write(outBuffer, 0, outBuffer.length);
                            bw.flush();
                        }

                    } catch (Exception e) {
                        ShowMessenge.DbgLogAssert("ebeeVoiceService",  e.getMessage());
                    } finally {
                        // Runs on every exit from the loop, so the microphone is released even
                        // after a write failure.
                        recorder.stop();
                        recorder.release();
                        IS_RUN = 0;
                    }

                } catch (Exception e) {
                    ShowMessenge.DbgLogAssert("ebeeVoiceService", "1 " + e.toString());
                } finally {
                    // Also covers failures before the loop, such as the AudioRecord constructor or
                    // startRecording throwing, so a later start is not blocked.
                    IS_RUN = 0;
                }
            }
        });
        startThread.setDaemon(true);
        startThread.start();

    }

    private int GetSessionId() {
        return recorder.getAudioSessionId();
    }

    /**
     * Creates the echo canceler at most once per instance. A second call returns false without
     * touching the existing one; otherwise the result reports whether enabling took effect.
     */
    private  boolean initAEC(int sessionId) {
        if (null != m_canceler) {
            return false;
        }

        m_canceler = AcousticEchoCanceler.create(sessionId);
        m_canceler.setEnabled(true);
        return m_canceler.getEnabled();
    }
    /**
     * Held in a field so the lambda below can post itself again; a local variable cannot be
     * referenced inside its own initialising lambda.
     */
    private Runnable sendRunnable;

    private boolean play_alert;
    /**
     * Each run of the posted runnable sends one step and reposts itself on the handler's thread.
     * It relies on the handler, clip, recorder, encoder and buffers that start_alert sets up.
     */
    private void sendVoice() {
        sendRunnable = () -> {

            try {
                ShowMessenge.DbgLogAssert("ebeeVoiceService", "IS_RUN = " + IS_RUN + ", clientSocket.isConnected(): " + clientSocket.isConnected());
                if (IS_RUN == 3 && clientSocket.isConnected()) {
                    if (play_alert) {
                        for (int i = 0; i < alert_sound.length; ) {

                            byte[] bs = new byte[minBufSize];

                            // Only whole chunks go out. With 1000 bytes and minBufSize 320,
                            // offsets 0, 320 and 640 are sent; then 960 + 320 is not below 1000,
                            // so the last 40 bytes are skipped and ready() fires.
                            if ((minBufSize + i) < alert_sound.length) {


                                System.arraycopy(alert_sound, i, bs, 0, minBufSize);

                                // Each chunk is written from its own new thread, using the
                                // per-chunk copy bs that the thread captures.
                                new Thread(() -> {
                                    try {
                                        ShowMessenge.DbgLogAssert("ebeeVoiceService", "sounds len=" + bs.length);
                                        bw.write(bs, 0, bs.length);
                                        bw.flush();
                                    } catch (Exception e) {
                                        ShowMessenge.DbgLogAssert("ebeeVoiceService", "e:" + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                                ).start();

                                i = i + minBufSize;
                            } else {
                                play_alert = false;
                                if (voiceListener != null)
                                    voiceListener.ready();
                                break;
                            }
                        }
                    } else {

                        minBufSize = recorder.read(buffer, 0, buffer.length);
                        encoder.encode(buffer, minBufSize, outBuffer, 0);

                        new Thread(() -> {
                            try {
                                ShowMessenge.DbgLogAssert("ebeeVoiceService", "sounds len=" + outBuffer.length);
                                bw.write(outBuffer, 0, outBuffer.length);
                                bw.flush();
                            } catch (Exception e) {
                                ShowMessenge.DbgLogAssert("ebeeVoiceService", "e:" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                        ).start();
                    }

                    // Reposting keeps the cycle going on the handler's Looper. The next pass
                    // re-checks IS_RUN, so talk_stop ends it.
                    handler.post(sendRunnable);

                } else {
                    // In this path no loop owns the recorder, so the failed check releases it and
                    // resets IS_RUN here.
                    recorder.stop();
                    recorder.release();
                    IS_RUN = 0;
                }
            } catch (Exception e) {
                ShowMessenge.DbgLogAssert("ebeeVoiceService", "e:" + e.getMessage());
                e.printStackTrace();
            }
        };
        ShowMessenge.DbgLogAssert("ebeeVoiceService", "handler sendRunnable");
        handler.post(sendRunnable);
    }


    /**
     * Plain microphone streaming with no clip. It uses the same loop as start_alert but runs under
     * state 1 with its own local recorder, encoder and buffers; only minBufSize is shared with the
     * fields.
     */
    public void talk_start() {

        if (IS_RUN != 0)
            return;

        IS_RUN = 1;
        streamThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    Log.d("ebeeVoiceService", "start");
                    minBufSize = AudioTrack.getMinBufferSize(sampleRate,
                        channelConfig, audioFormat);
                    Log.d("ebeeVoiceService", "minBufSize:" + minBufSize);
                    short[] ebeebuffer = new short[minBufSize];
                    // 指定MediaRecorder進行錄音的音頻來源是MIC，也就是手機的麥克風。（並非所有的手機都可以正常錄制）
                    AudioRecord recorder = new AudioRecord(
                        MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                        audioFormat, minBufSize * 10);

                    Encoder encoder = new G711UCodec();
                    byte[] outBuffer = new byte[minBufSize];

                    recorder.startRecording();

                    try {
                        while (IS_RUN == 1 && clientSocket.isConnected()) {

                            minBufSize = recorder.read(ebeebuffer, 0,
                                ebeebuffer.length);

                            encoder.encode(ebeebuffer, minBufSize, outBuffer, 0);

                            Log.d("ebeeVoiceService", "len=" + outBuffer.length);

                            bw.write(outBuffer, 0, outBuffer.length);
                            bw.flush();
                        }

                    } catch (Exception e) {
                        Log.e("ebeeVoiceService", e.getMessage());
                    } finally {
                        recorder.stop();
                        recorder.release();
                        IS_RUN = 0;
                    }

                } catch (Exception e) {
                    Log.e("ebeeVoiceService", "1 " + e.toString());
                } finally {
                    IS_RUN = 0;
                }
            }
        });
        streamThread.setDaemon(true);
        streamThread.start();
    }
}
