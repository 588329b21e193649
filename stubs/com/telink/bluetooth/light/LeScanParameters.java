// Stand-in for the Telink Bluetooth mesh SDK's LeScanParameters: which lights a scan reports, and for how long.
package com.telink.bluetooth.light;

public class LeScanParameters {

    byte[] meshName;
    String outOfMeshName;
    int timeoutSeconds;
    String scanMac;

    public static LeScanParameters create() {
        return new LeScanParameters();
    }

    public void setMeshName(byte[] meshName) {
        this.meshName = meshName;
    }

    public void setOutOfMeshName(String outOfMeshName) {
        this.outOfMeshName = outOfMeshName;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setScanMac(String scanMac) {
        this.scanMac = scanMac;
    }
}
