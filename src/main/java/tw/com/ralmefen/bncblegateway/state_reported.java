/*
 * Holds reported, desired and delta state values as strings; each field has a getter and no
 * setter.
 */
package tw.com.ralmefen.bncblegateway;

class state_reported {
    private String reported;
    private String desired;
    private String delta;

    public String getDelta() {
        return delta;
    }

    public String getDesired() {
        return desired;
    }

    public String getReported() {
        return reported;
    }

    @Override
    public String toString() {
        return "";
    }
}
