// Stand-in for mobile-ffmpeg's FFmpeg (native in the real library): runs a command synchronously, as the
// real execute does, calling the Config callbacks with each log line and the progress on the way and keeping
// the return code and output. When Debian's ffmpeg is on the PATH the command is handed to it. Otherwise the
// stand-in does the one job the app gives it, "-y -i IN.avi -vcodec copy OUT.mp4" on the MJPEG AVI that the
// libVLC stand-in records: the JPEG frames are copied unchanged into an MP4 (one mp4v track, object type 0x6C
// = JPEG, frame times from the AVI); any other input or codec ends with return code 1.
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {
    private static final Pattern PROGRESS = Pattern.compile("frame=\\s*(\\d+).*time=(\\d+):(\\d+):(\\d+)\\.(\\d\\d)");
    private static final int[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

    private static int lastReturnCode;
    private static String lastCommandOutput = "";

    public static synchronized int execute(String command) {
        // Splitting on whitespace keeps quote marks inside the words and breaks a quoted path that
        // contains spaces. The argument parser of mobile-ffmpeg honours single and double quotes.
        String[] arguments = command.trim().split("\\s+");
        StringBuilder output = new StringBuilder();
        int rc;
        try {
            File ffmpeg = findOnPath("ffmpeg");
            rc = ffmpeg != null ? runFfmpeg(ffmpeg, arguments, output) : copyAviToMp4(arguments, output);
        } catch (IOException | InterruptedException e) {
            log(output, String.valueOf(e.getMessage()));
            rc = 1;
        }
        lastReturnCode = rc;
        lastCommandOutput = output.toString();
        return rc;
    }

    public static int getLastReturnCode() {
        return lastReturnCode;
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    private static File findOnPath(String name) {
        String path = System.getenv("PATH");
        if (path == null) return null;
        for (String directory : path.split(File.pathSeparator)) {
            File file = new File(directory, name);
            if (file.canExecute()) return file;
        }
        return null;
    }

    private static int runFfmpeg(File ffmpeg, String[] arguments, StringBuilder output) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(ffmpeg.getPath());
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .start();
        // Progress lines end in \r, the others in \n.
        Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
            } else if (line.length() > 0) {
                ffmpegLine(output, line.toString());
                line.setLength(0);
            }
        }
        if (line.length() > 0) ffmpegLine(output, line.toString());
        return process.waitFor();
    }

    private static void ffmpegLine(StringBuilder output, String line) {
        log(output, line);
        Matcher m = PROGRESS.matcher(line);
        if (m.find()) {
            // Statistics come from parsing ffmpeg's progress text, not from native callbacks as in
            // the library, so the time is exact only to hundredths. For example, time=00:01:02.34
            // gives (0*60+1)*60+2 = 62 s, then 62000 + 34*10 = 62340 ms.
            int time = ((Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3))) * 60 + Integer.parseInt(m.group(4))) * 1000
                    + Integer.parseInt(m.group(5)) * 10;
            statistics(Integer.parseInt(m.group(1)), time);
        }
    }

    private static int copyAviToMp4(String[] arguments, StringBuilder output) throws IOException {
        String input = null;
        // The last word is always taken as the output, and only -y, -i and -vcodec or -c:v are
        // read. ffmpeg would honour every other option, but here they are all passed over.
        String outputPath = arguments[arguments.length - 1];
        boolean overwrite = false;
        boolean copy = false;
        for (int i = 0; i < arguments.length - 1; i++) {
            if (arguments[i].equals("-y")) overwrite = true;
            else if (arguments[i].equals("-i")) input = arguments[++i];
            else if (arguments[i].equals("-vcodec") || arguments[i].equals("-c:v")) copy = arguments[++i].equals("copy");
        }
        if (input == null || !copy) {
            log(output, "Only \"-i IN -vcodec copy OUT\" is done without ffmpeg on the PATH");
            return 1;
        }
        if (!new File(input).exists()) {
            log(output, input + ": No such file or directory");
            return 1;
        }
        if (new File(outputPath).exists() && !overwrite) {
            log(output, "File '" + outputPath + "' already exists. Exiting.");
            return 1;
        }

        try (RandomAccessFile avi = new RandomAccessFile(input, "r")) {
            byte[] riff = new byte[12];
            avi.readFully(riff);
            if (!new String(riff, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(riff, 8, 4, StandardCharsets.US_ASCII).equals("AVI ")) {
                log(output, input + ": Invalid data found when processing input");
                return 1;
            }
            // Walks the chunks, going into every LIST: avih gives the frame time, strf the size and codec,
            // the movi list's ##dc chunks the frames.
            List<long[]> frames = new ArrayList<>();
            int frameTime = 0, width = 0, height = 0;
            String codec = "";
            long position = 12;
            while (position + 8 <= avi.length()) {
                avi.seek(position);
                byte[] head = new byte[12];
                avi.readFully(head, 0, (int) Math.min(12, avi.length() - position));
                ByteBuffer chunk = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(head, 0, 4, StandardCharsets.US_ASCII);
                long size = chunk.getInt(4) & 0xFFFFFFFFL;
                if (id.equals("LIST")) {
                    position += 12;
                    continue;
                }
                if (id.equals("avih")) {
                    frameTime = chunk.getInt(8);
                } else if (id.equals("strf")) {
                    ByteBuffer strf = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
                    avi.seek(position + 8);
                    avi.readFully(strf.array());
                    width = strf.getInt(4);
                    height = strf.getInt(8);
                    codec = new String(strf.array(), 16, 4, StandardCharsets.US_ASCII);
                } else if (id.endsWith("dc")) {
                    frames.add(new long[] {position + 8, size});
                }
                position += 8 + size + size % 2;
            }
            // These lines only imitate ffmpeg's console output, so code that matches ffmpeg's
            // exact wording may not find the same text here.
            log(output, "Input #0, avi, from '" + input + "':");
            log(output, "  Stream #0:0: Video: " + codec + ", " + width + "x" + height + ", " + frames.size() + " frames");
            if (!codec.equals("MJPG") || frames.isEmpty() || frameTime <= 0) {
                log(output, "Only an MJPEG AVI with frames is copied without ffmpeg on the PATH");
                return 1;
            }
            log(output, "Output #0, mp4, to '" + outputPath + "':");
            log(output, "Stream mapping:");
            log(output, "  Stream #0:0 -> #0:0 (copy)");
            writeMp4(avi, frames, frameTime, width, height, outputPath);
            // The library reports statistics repeatedly while a command runs, but this path
            // reports them once, after the file is written. The time is frameTime (microseconds
            // per frame, from avih) times the frame count over 1000, e.g. 40000 × 50 / 1000 = 2000
            // ms.
            int time = (int) ((long) frameTime * frames.size() / 1000);
            statistics(frames.size(), time);
            log(output, "frame=" + frames.size() + " time=" + time + "ms video:" + new File(outputPath).length() / 1024 + "kB");
            return 0;
        }
    }

    /** ftyp, mdat with the frames as they are, moov with one mp4v track (90 kHz) describing them. */
    private static void writeMp4(RandomAccessFile avi, List<long[]> frames, int frameTime, int width, int height,
            String path) throws IOException {
        int count = frames.size();
        int delta = (int) ((long) frameTime * 90000 / 1000000);
        int durationMs = (int) ((long) frameTime * count / 1000);
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0x200),
                "isomiso2mp41".getBytes(StandardCharsets.US_ASCII));
        long dataSize = 0;
        for (long[] frame : frames) dataSize += frame[1];

        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs).putInt(0x10000).putShort((short) 0x100);
        mvhd.position(mvhd.position() + 10);
        for (int m : MATRIX) mvhd.putInt(m);
        mvhd.position(mvhd.position() + 24);
        mvhd.putInt(2);

        ByteBuffer tkhd = ByteBuffer.allocate(84);
        tkhd.putInt(3).putInt(0).putInt(0).putInt(1).putInt(0).putInt(durationMs);
        tkhd.position(tkhd.position() + 16);
        for (int m : MATRIX) tkhd.putInt(m);
        tkhd.putInt(width << 16).putInt(height << 16);

        ByteBuffer mdhd = ByteBuffer.allocate(24);
        mdhd.putInt(0).putInt(0).putInt(0).putInt(90000).putInt(delta * count).putShort((short) 0x55C4);

        ByteBuffer hdlr = ByteBuffer.allocate(37);
        hdlr.putInt(0).putInt(0).put("vide".getBytes(StandardCharsets.US_ASCII));
        hdlr.position(hdlr.position() + 12);
        hdlr.put("VideoHandler".getBytes(StandardCharsets.US_ASCII));

        ByteBuffer mp4v = ByteBuffer.allocate(78);
        mp4v.position(6);
        mp4v.putShort((short) 1);
        mp4v.position(24);
        mp4v.putShort((short) width).putShort((short) height).putInt(0x480000).putInt(0x480000).putInt(0).putShort((short) 1);
        mp4v.position(74);
        mp4v.putShort((short) 0x18).putShort((short) -1);
        byte[] esds = {0, 0, 0, 0,
                0x03, 21, 0, 1, 0,
                0x04, 13, 0x6C, 0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0x06, 1, 0x02};

        ByteBuffer stsz = ByteBuffer.allocate(12 + 4 * count);
        stsz.putInt(0).putInt(0).putInt(count);
        for (long[] frame : frames) stsz.putInt((int) frame[1]);

        byte[] stbl = box("stbl",
                box("stsd", ints(0, 1), box("mp4v", mp4v.array(), box("esds", esds))),
                box("stts", ints(0, 1, count, delta)),
                box("stsc", ints(0, 1, 1, count, 1)),
                box("stsz", stsz.array()),
                box("stco", ints(0, 1, ftyp.length + 8)));
        byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] moov = box("moov", box("mvhd", mvhd.array()),
                box("trak", box("tkhd", tkhd.array()), box("mdia", box("mdhd", mdhd.array()), box("hdlr", hdlr.array()), minf)));

        try (OutputStream out = new FileOutputStream(path)) {
            out.write(ftyp);
            out.write(ints((int) (8 + dataSize)));
            out.write("mdat".getBytes(StandardCharsets.US_ASCII));
            for (long[] frame : frames) {
                byte[] data = new byte[(int) frame[1]];
                avi.seek(frame[0]);
                avi.readFully(data);
                out.write(data);
            }
            out.write(moov);
        }
    }

    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] part : parts) size += part.length;
        ByteBuffer box = ByteBuffer.allocate(size);
        box.putInt(size).put(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] part : parts) box.put(part);
        return box.array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    private static void log(StringBuilder output, String line) {
        output.append(line).append('\n');
        LogCallback callback = Config.logCallback;
        if (callback != null) callback.apply(new LogMessage(line));
    }

    private static void statistics(int frames, int time) {
        StatisticsCallback callback = Config.statisticsCallback;
        if (callback != null) callback.apply(new Statistics(frames, time));
    }
}
