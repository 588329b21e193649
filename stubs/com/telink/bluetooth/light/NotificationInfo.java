// Stand-in for the Telink Bluetooth mesh SDK's NotificationInfo: a light's reply, received through the
// light the phone is linked to.
package com.telink.bluetooth.light;

public class NotificationInfo {

    public byte[] params;
    public int src;
    public DeviceInfo deviceInfo;
}
