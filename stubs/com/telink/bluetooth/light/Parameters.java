// Stand-in for the Telink Bluetooth mesh SDK's Parameters factory.
package com.telink.bluetooth.light;

public final class Parameters {

    public static LeAutoConnectParameters createAutoConnectParameters() {
        return new LeAutoConnectParameters();
    }

    public static LeRefreshNotifyParameters createRefreshNotifyParameters() {
        return new LeRefreshNotifyParameters();
    }
}
