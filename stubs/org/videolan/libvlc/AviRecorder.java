// Part of the libVLC stand-in: the recording MediaPlayer.record opens, the JPEG frames read from the stream
// written unchanged into an MJPEG AVI (RIFF: hdrl with avih, strh, strf; movi with 00dc chunks; idx1), whose
// header is filled in when it closes (frame count, size from the first JPEG, frame time from the stream).
package org.videolan.libvlc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

class AviRecorder {
    /** Offset of the movi list's "movi"; the header before it is 224 bytes. */
    private static final int MOVI = 220;

    private final RandomAccessFile file;
    private final ArrayList<Integer> sizes = new ArrayList<>();
    private int width, height;
    private long firstTime, lastTime;

    AviRecorder(File output) throws IOException {
        file = new RandomAccessFile(output, "rw");
        file.setLength(0);
        file.seek(MOVI + 4);
    }

    void add(byte[] jpeg, long time) throws IOException {
        if (sizes.isEmpty()) {
            readJpegSize(jpeg);
            firstTime = time;
        }
        lastTime = time;
        ByteBuffer chunk = buffer(8);
        fourcc(chunk, "00dc");
        chunk.putInt(jpeg.length);
        file.write(chunk.array());
        file.write(jpeg);
        if (jpeg.length % 2 == 1) file.write(0);
        sizes.add(jpeg.length);
    }

    void close() throws IOException {
        int frames = sizes.size();
        long moviEnd = file.getFilePointer();
        ByteBuffer index = buffer(8 + 16 * frames);
        fourcc(index, "idx1");
        index.putInt(16 * frames);
        int offset = 4;
        for (int size : sizes) {
            fourcc(index, "00dc");
            index.putInt(0x10);
            index.putInt(offset);
            index.putInt(size);
            offset += 8 + size + size % 2;
        }
        file.write(index.array());
        long end = file.getFilePointer();

        int frameTime = frames > 1 && lastTime > firstTime ? (int) ((lastTime - firstTime) * 1000 / (frames - 1)) : 100000;
        ByteBuffer header = buffer(MOVI + 4);
        fourcc(header, "RIFF");
        header.putInt((int) (end - 8));
        fourcc(header, "AVI ");
        fourcc(header, "LIST");
        header.putInt(192);
        fourcc(header, "hdrl");
        fourcc(header, "avih");
        header.putInt(56);
        header.putInt(frameTime);
        header.putInt(0);
        header.putInt(0);
        header.putInt(0x10);
        header.putInt(frames);
        header.putInt(0);
        header.putInt(1);
        header.putInt(0);
        header.putInt(width);
        header.putInt(height);
        header.position(header.position() + 16);
        fourcc(header, "LIST");
        header.putInt(116);
        fourcc(header, "strl");
        fourcc(header, "strh");
        header.putInt(56);
        fourcc(header, "vids");
        fourcc(header, "MJPG");
        header.position(header.position() + 12);
        header.putInt(frameTime);
        header.putInt(1000000);
        header.putInt(0);
        header.putInt(frames);
        header.putInt(0);
        header.putInt(-1);
        header.putInt(0);
        header.putShort((short) 0);
        header.putShort((short) 0);
        header.putShort((short) width);
        header.putShort((short) height);
        fourcc(header, "strf");
        header.putInt(40);
        header.putInt(40);
        header.putInt(width);
        header.putInt(height);
        header.putShort((short) 1);
        header.putShort((short) 24);
        fourcc(header, "MJPG");
        header.putInt(width * height * 3);
        header.position(header.position() + 16);
        fourcc(header, "LIST");
        header.putInt((int) (moviEnd - MOVI));
        fourcc(header, "movi");
        file.seek(0);
        file.write(header.array());
        file.close();
    }

    /** Width and height from the JPEG's start-of-frame segment. */
    private void readJpegSize(byte[] jpeg) {
        int i = 2;
        while (i + 9 < jpeg.length && (jpeg[i] & 0xFF) == 0xFF) {
            int marker = jpeg[i + 1] & 0xFF;
            if (marker >= 0xC0 && marker <= 0xC3) {
                height = ((jpeg[i + 5] & 0xFF) << 8) | (jpeg[i + 6] & 0xFF);
                width = ((jpeg[i + 7] & 0xFF) << 8) | (jpeg[i + 8] & 0xFF);
                return;
            }
            i += 2 + (((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF));
        }
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void fourcc(ByteBuffer buffer, String code) {
        buffer.put(code.getBytes(StandardCharsets.US_ASCII));
    }
}
