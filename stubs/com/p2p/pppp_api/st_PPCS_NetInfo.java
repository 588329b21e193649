// Stand-in for the PPCS P2P SDK's network report (com.p2p.pppp_api.st_PPCS_NetInfo), filled by
// PPCS_APIs.PPCS_NetworkDetect.
package com.p2p.pppp_api;

/**
 * Flags and NAT_Type stay zero and both IPs empty until filled.
 */
public class st_PPCS_NetInfo {
    byte bFlagInternet;
    byte bFlagHostResolved;
    byte bFlagServerHello;
    int NAT_Type;
    String MyWanIP = "";
    String MyLanIP = "";

    public byte getbFlagInternet() {
        return bFlagInternet;
    }

    public byte getbFlagHostResolved() {
        return bFlagHostResolved;
    }

    public byte getbFlagServerHello() {
        return bFlagServerHello;
    }

    public int getNAT_Type() {
        return NAT_Type;
    }

    public String getMyWanIP() {
        return MyWanIP;
    }

    public String getMyLanIP() {
        return MyLanIP;
    }
}
