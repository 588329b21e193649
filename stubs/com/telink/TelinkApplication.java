// Stand-in for the Telink Bluetooth mesh SDK's TelinkApplication: keeps the event listeners, starts the
// light service (a plain object here, not an Android service) and hands its events to the listeners.
package com.telink;

import android.app.Application;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LightService;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelinkApplication extends Application {

    private final Map<String, List<EventListener<String>>> listeners = new HashMap<>();
    private LightService lightService;

    public void doInit() {
    }

    /** Puts the radio to rest; the service and the listeners stay. */
    public void doDestroy() {
        if (lightService != null) lightService.idleMode(true);
    }

    public void saveLog(String log) {
    }

    /** Creates the service on the first call; later calls keep the one there is. */
    public void startLightService(Class<? extends LightService> serviceClass) {
        if (lightService != null) return;
        try {
            lightService = serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        lightService.attach(this);
    }

    public void addEventListener(String type, EventListener<String> listener) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
    }

    public void removeEventListener(String type, EventListener<String> listener) {
        List<EventListener<String>> list = listeners.get(type);
        if (list != null) list.remove(listener);
    }

    /** Called by the light service, on the main looper. */
    public void dispatchEvent(Event<String> event) {
        List<EventListener<String>> list = listeners.get(event.getType());
        if (list == null) return;
        for (EventListener<String> listener : new ArrayList<>(list)) listener.performed(event);
    }

    /** The light the phone is logged in to, or null. */
    public DeviceInfo getConnectDevice() {
        return lightService == null ? null : lightService.getConnectDevice();
    }
}
