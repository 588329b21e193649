// Stand-in for the Telink Bluetooth mesh SDK's LeRefreshNotifyParameters: how often lights are asked
// to refresh their status notifications.
package com.telink.bluetooth.light;

public class LeRefreshNotifyParameters {

    int refreshRepeatCount;
    int refreshInterval;

    public void setRefreshRepeatCount(int count) {
        this.refreshRepeatCount = count;
    }

    public void setRefreshInterval(int intervalMs) {
        this.refreshInterval = intervalMs;
    }
}
