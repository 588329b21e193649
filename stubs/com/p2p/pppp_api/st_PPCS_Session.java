// Stand-in for the PPCS P2P SDK's session report (com.p2p.pppp_api.st_PPCS_Session), filled by
// PPCS_APIs.PPCS_Check from the session's TCP connection.
package com.p2p.pppp_api;

public class st_PPCS_Session {
    String RemoteIP = "";
    int RemotePort;
    int Mode;

    public String getRemoteIP() {
        return RemoteIP;
    }

    public int getRemotePort() {
        return RemotePort;
    }

    // 0 P2P, 1 relay
    public int getMode() {
        return Mode;
    }
}
