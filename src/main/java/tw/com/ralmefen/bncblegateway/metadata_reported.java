/*
 * Groups the reported, desired and delta metadata timestamps; each field has a getter and nothing
 * in this class assigns them.
 */
package tw.com.ralmefen.bncblegateway;

class metadata_reported {
    private metadata_timestamp reported;
    private metadata_timestamp desired;
    private metadata_timestamp delta;


    public metadata_timestamp getDelta() {
        return delta;
    }

    public metadata_timestamp getDesired() {
        return desired;
    }

    public metadata_timestamp getReported() {
        return reported;
    }

    @Override
    public String toString() {
        return "";
    }
}
