// Stand-in for the Telink Bluetooth mesh SDK's DeviceEvent: a status change of the light the phone is linked to.
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.util.Event;

public class DeviceEvent extends Event<String> {

    private final DeviceInfo args;

    public DeviceEvent(String type, DeviceInfo args) {
        super(type);
        this.args = args;
    }

    public DeviceInfo getArgs() {
        return args;
    }
}
