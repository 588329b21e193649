/*
 * Callback for reporting whether a network connection is available.
 */
package tw.com.ralmefen.bncblegateway;

public interface OnNetworkConnectListener {

    public void isNetworkConnect(boolean status);

}
