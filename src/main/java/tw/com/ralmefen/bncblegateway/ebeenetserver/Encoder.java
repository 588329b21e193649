package tw.com.ralmefen.bncblegateway.ebeenetserver;

/**
 * Turns 16-bit PCM samples into the bytes sent to the gateway's mic port.
 */
public interface Encoder {
    /**
     * Encodes the first count samples of pcm into out from offset on and returns the number of
     * bytes written. A count of 0 or less writes nothing.
     */
    int encode(short[] pcm, int count, byte[] out, int offset);
}
