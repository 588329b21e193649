/*
 * Holds one metadata timestamp, delta, exposed through a read-only getter.
 */
package tw.com.ralmefen.bncblegateway;

class metadata_desired {
    private metadata_timestamp delta;

    public metadata_timestamp getDelta() {
        return delta;
    }

    @Override
    public String toString() {
        return "";
    }
}
