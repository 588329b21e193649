// Stand-in for the Telink Bluetooth mesh SDK's NotificationEvent: a notification a light sent through the mesh.
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.NotificationInfo;
import com.telink.util.Event;

public class NotificationEvent extends Event<String> {

    private final NotificationInfo args;

    public NotificationEvent(String type, NotificationInfo args) {
        super(type);
        this.args = args;
    }

    public NotificationInfo getArgs() {
        return args;
    }
}
