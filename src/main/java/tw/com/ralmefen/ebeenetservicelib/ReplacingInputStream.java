/*
 * Keeps a window of up to search.length bytes read ahead from the wrapped stream. When the window
 * equals search, it is dropped and replace is queued. Otherwise only its first byte is queued and
 * the window slides on by one. read hands out queued bytes one at a time.
 */
package tw.com.ralmefen.ebeenetservicelib;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Reads the wrapped stream with every occurrence of search replaced by replace.
 */
public class ReplacingInputStream extends InputStream {
    private final InputStream in;
    private final byte[] search;
    private final byte[] replace;
    private final Deque<Integer> lookAhead = new ArrayDeque<>();
    private final Deque<Integer> output = new ArrayDeque<>();

    public ReplacingInputStream(InputStream in, byte[] search, byte[] replace) {
        this.in = in;
        this.search = search;
        this.replace = replace;
    }

    @Override
    public int read() throws IOException {
        while (output.isEmpty()) {
            // The window comes up short only at the end of the wrapped stream.
            while (lookAhead.size() < search.length) {
                int b = in.read();
                if (b == -1) {
                    break;
                }
                lookAhead.add(b);
            }
            if (lookAhead.isEmpty()) {
                return -1;
            }
            if (matches()) {
                // Clearing the window means replaced bytes are never scanned again, so matches
                // never overlap.
                lookAhead.clear();
                for (byte b : replace) {
                    // Masking keeps bytes of 0x80 and above as 128 to 255, so they cannot look
                    // like -1 (end of stream).
                    output.add(b & 0xFF);
                }
            } else {
                // Example: with search "ab" and input "aab", the window "aa" fails and one 'a'
                // goes out, then the window "ab" matches.
                output.add(lookAhead.remove());
            }
        }
        return output.remove();
    }

    private boolean matches() {
        // Near the end of the stream a short window never matches, so the tail is passed on byte
        // by byte.
        if (lookAhead.size() < search.length) {
            return false;
        }
        Iterator<Integer> it = lookAhead.iterator();
        for (byte b : search) {
            if (it.next() != (b & 0xFF)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
