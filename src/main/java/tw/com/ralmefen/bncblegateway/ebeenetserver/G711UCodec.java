/*
 * Encodes PCM to G.711 µ-law one sample at a time through linearToUlaw, with no state kept between
 * calls.
 */
package tw.com.ralmefen.bncblegateway.ebeenetserver;

/**
 * G.711 µ-law: one byte per 16-bit sample.
 */
public class G711UCodec implements Encoder {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    @Override
    public int encode(short[] pcm, int count, byte[] out, int offset) {
        for (int i = 0; i < count; i++) {
            out[offset + i] = linearToUlaw(pcm[i]);
        }
        // A negative count skips the loop and reports 0 bytes.
        return Math.max(count, 0);
    }

    private static byte linearToUlaw(int sample) {
        int sign = 0;
        if (sample < 0) {
            sign = 0x80;
            // The sample is an int here, so negating -32768 gives 32768 without overflow, which
            // CLIP then cuts down.
            sample = -sample;
        }
        if (sample > CLIP)
            sample = CLIP;
        // CLIP plus BIAS is 32767, so the biased value fits in 15 bits and the search below can
        // start at bit 14.
        sample += BIAS;
        // segment = position of the highest set bit above bit 7
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
            exponent--;
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        // Example: 1000 biases to 1132, whose highest set bit is bit 10, giving exponent 3; the
        // mantissa is (1132 >> 6) & 15 = 1, and the byte is ~0x31 = 0xCE.
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
