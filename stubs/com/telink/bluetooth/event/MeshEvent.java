// Stand-in for the Telink Bluetooth mesh SDK's MeshEvent (mesh error or offline). The simulated mesh never sends one.
package com.telink.bluetooth.event;

import com.telink.util.Event;

public class MeshEvent extends Event<String> {

    public MeshEvent(String type) {
        super(type);
    }
}
