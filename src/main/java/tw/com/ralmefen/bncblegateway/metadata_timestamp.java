/*
 * Wraps a single int timestamp value with a read-only getter.
 */
package tw.com.ralmefen.bncblegateway;

class metadata_timestamp {
    private int timestamp;

    public int getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "";
    }
}
