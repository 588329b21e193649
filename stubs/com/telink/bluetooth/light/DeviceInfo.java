// Stand-in for the Telink Bluetooth mesh SDK's DeviceInfo: what a light reports of itself.
package com.telink.bluetooth.light;

import java.io.Serializable;

public class DeviceInfo implements Serializable {

    public int status;
    public String macAddress;
    public int meshAddress;
    public byte[] meshName;
    public byte[] firmwareVersion;
    public String firmwareRevision;
    public int productUUID;
    public int rssi;
    public byte sType;
    public byte roleTypeCode;
    public byte chipsCode;
    public byte meshOtaCode;
}
