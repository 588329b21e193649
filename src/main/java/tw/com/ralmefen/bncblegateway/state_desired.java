/*
 * Holds a delta state value as a string with a getter.
 */
package tw.com.ralmefen.bncblegateway;

class state_desired {
    private String delta;

    public String getDelta() {
        return delta;
    }

    @Override
    public String toString() {
        return "";
    }
}
