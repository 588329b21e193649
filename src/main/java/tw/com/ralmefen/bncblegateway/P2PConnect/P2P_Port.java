/*
 * Holds the port numbers of one P2P session identified by did, where zero in an int field means
 * that port is not open. checkAllPortOpen needs all seven int fields non-zero, while
 * checkSocketPortOpen and socketPortClose deal only with the send and listen pair. Closing the
 * socket pair therefore leaves did, p2pId and the other ports as they were. toString prints every
 * field on its own line.
 */
package tw.com.ralmefen.bncblegateway.P2PConnect;

public class P2P_Port {
    public String did = "";
    public int p2pId = 0;
    public int local = 0;
    public int download = 0;
    public int send = 0;
    public int listen = 0;
    public int rtsp = 0;
    public int mic = 0;

    public P2P_Port(){
    }

    public boolean checkAllPortOpen(){
        // True only if all seven values are non-zero: with every port set but mic still 0, the
        // result is false.
        if (p2pId != 0
                && local != 0
                && download != 0
                && send != 0
                && listen != 0
                && rtsp != 0
                && mic != 0)
        {
            return true;
        }
        return false;
    }

    public void socketPortClose(){
        // Zeroes only send and listen, so checkSocketPortOpen turns false at once while
        // checkAllPortOpen turns false as well.
        send = 0;
        listen = 0;
    }

    public boolean checkSocketPortOpen(){
        if (send != 0
                && listen != 0){
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        String str = "";
        str += "p2p_port: \n";
        str += "did: " + did + "\n";
        str += "p2pId: " + p2pId + "\n";
        str += "local: " + local + "\n";
        str += "download: " + download + "\n";
        str += "send: " + send + "\n";
        str += "listen: " + listen + "\n";
        str += "rtsp: " + rtsp + "\n";
        str += "mic: " + mic + "\n";
        return str;
    }
}
