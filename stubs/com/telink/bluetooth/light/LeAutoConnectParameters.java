// Stand-in for the Telink Bluetooth mesh SDK's LeAutoConnectParameters: the mesh, and optionally the
// light, that autoConnect links to and logs in to.
package com.telink.bluetooth.light;

public class LeAutoConnectParameters {

    byte[] meshName;
    byte[] password;
    String connectMac;
    boolean autoEnableNotification;

    public void setMeshName(byte[] meshName) {
        this.meshName = meshName;
    }

    public void setPassword(byte[] password) {
        this.password = password;
    }

    public void setConnectMac(String connectMac) {
        this.connectMac = connectMac;
    }

    public void autoEnableNotification(boolean enable) {
        this.autoEnableNotification = enable;
    }
}
