// Stand-in for the Telink Bluetooth mesh SDK's OtaDeviceInfo: a light during a firmware update.
package com.telink.bluetooth.light;

public class OtaDeviceInfo extends DeviceInfo {

    public int progress;
}
