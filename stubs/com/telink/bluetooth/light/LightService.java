// Stand-in for the Telink Bluetooth mesh SDK's LightService. A simulated mesh takes the place of the
// radio: its lights come from a JSON seed file named by the system property telink.mesh.seed (default
// stubs/telink-mesh-seed.json), each with MAC, mesh address, mesh name and password, firmware version,
// the other DeviceInfo fields, and whether it is in the phone's range. Scans report the lights in
// range; connect and login check mesh name and password; the 0xC7 version query is answered by the
// light at that mesh address; startOta reports progress and completion and gives the light the version
// held in the firmware (bytes 2..5), then the light restarts and the link drops; back in its mesh it is heard
// by the gateway: a UDP datagram "MAC firmware" to the gateway stand-in (ebee.gateway.host, UDP port
// ebee.gateway.port). Every event is posted to the main looper, never delivered inside the call.
package com.telink.bluetooth.light;

import android.os.Handler;
import android.os.Looper;

import com.telink.TelinkApplication;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.NotificationEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LightService {

    private static final String EVENT = "com.telink.bluetooth.light.";
    private static final String STATUS_CHANGED = EVENT + "EVENT_STATUS_CHANGED";
    private static final int STEP_MS = 200;
    private static final int MODE_IDLE = 1, MODE_SCAN = 2, MODE_CONNECT = 4, MODE_OTA = 8;
    private static final int STATUS_CONNECTED = 1, STATUS_LOGIN = 3, STATUS_LOGOUT = 4;
    private static final int STATUS_OTA_COMPLETED = 50, STATUS_OTA_PROGRESS = 52;

    private static class Light {
        final DeviceInfo info = new DeviceInfo();
        byte[] password;
        boolean inRange;
        /** Progress (percent) at which an update breaks off; above 100 it never does. */
        int otaFailAt;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Light> lights = new ArrayList<>();
    private TelinkApplication app;
    private int mode = MODE_IDLE;
    /** The light the phone is linked to, or null. */
    private Light link;
    private boolean login;
    private boolean notify;

    /** Called by TelinkApplication.startLightService: reads the seed. */
    public void attach(TelinkApplication app) {
        this.app = app;
        String path = System.getProperty("telink.mesh.seed", "stubs/telink-mesh-seed.json");
        try {
            JSONArray array = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
                    .getJSONArray("lights");
            for (int i = 0; i < array.length(); i++) lights.add(light(array.getJSONObject(i)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Telink mesh seed " + path, e);
        }
    }

    private static Light light(JSONObject o) throws JSONException {
        Light l = new Light();
        DeviceInfo d = l.info;
        d.macAddress = o.getString("mac");
        d.meshAddress = o.getInt("meshAddress");
        d.meshName = o.getString("meshName").getBytes(StandardCharsets.UTF_8);
        l.password = o.getString("password").getBytes(StandardCharsets.UTF_8);
        d.firmwareVersion = o.getString("firmwareVersion").getBytes(StandardCharsets.US_ASCII);
        d.firmwareRevision = o.optString("firmwareRevision", o.getString("firmwareVersion"));
        d.productUUID = o.getInt("productUUID");
        d.rssi = o.optInt("rssi", -60);
        d.sType = (byte) o.optInt("sType", 0);
        d.roleTypeCode = (byte) o.optInt("roleTypeCode", 0);
        d.chipsCode = (byte) o.optInt("chipsCode", 0);
        d.meshOtaCode = (byte) o.getInt("meshOtaCode");
        l.inRange = o.optBoolean("inRange", true);
        l.otaFailAt = o.optInt("otaFailAt", 101);
        return l;
    }

    public void startScan(LeScanParameters params) {
        idleMode(true);
        mode = MODE_SCAN;
        List<Light> found = new ArrayList<>();
        for (Light l : lights) {
            if (!l.inRange) continue;
            if (params.scanMac != null ? l.info.macAddress.equalsIgnoreCase(params.scanMac)
                    : sameBytes(l.info.meshName, params.meshName)
                    || (params.outOfMeshName != null && sameBytes(l.info.meshName, params.outOfMeshName.getBytes(StandardCharsets.UTF_8)))) {
                found.add(l);
            }
        }
        int step = 0;
        for (Light l : found) {
            DeviceInfo d = report(new DeviceInfo(), l, 0);
            post(++step * STEP_MS, () -> app.dispatchEvent(new LeScanEvent(EVENT + "EVENT_LE_SCAN", d)));
        }
        // A scan for one MAC ends once that light is found; any other runs until its timeout.
        long end = params.scanMac != null && !found.isEmpty() ? ++step * STEP_MS : params.timeoutSeconds * 1000L;
        String type = found.isEmpty() ? "EVENT_LE_SCAN_TIMEOUT" : "EVENT_LE_SCAN_COMPLETED";
        post(end, () -> {
            mode = MODE_IDLE;
            app.dispatchEvent(new LeScanEvent(EVENT + type, null));
        });
    }

    /** Stops what is going on; with disconnect the link drops too. Sends no event. */
    public void idleMode(boolean disconnect) {
        handler.removeCallbacksAndMessages(null);
        mode = MODE_IDLE;
        if (disconnect) {
            link = null;
            login = false;
            notify = false;
        }
    }

    public void disconnect() {
        idleMode(true);
    }

    public void connect(String mac, int timeoutSeconds) {
        idleMode(true);
        mode = MODE_CONNECT;
        Light l = find(mac);
        if (l != null && l.inRange) {
            post(STEP_MS, () -> {
                link = l;
                status(l, STATUS_CONNECTED);
            });
        } else {
            post(timeoutSeconds * 1000L, () -> {
                mode = MODE_IDLE;
                DeviceInfo d = new DeviceInfo();
                d.macAddress = mac;
                d.status = STATUS_LOGOUT;
                app.dispatchEvent(new DeviceEvent(STATUS_CHANGED, d));
            });
        }
    }

    public void login(byte[] meshName, byte[] password) {
        if (link == null || login) return;
        Light l = link;
        if (sameBytes(l.info.meshName, meshName) && sameBytes(l.password, password)) {
            login = true;
            post(STEP_MS, () -> status(l, STATUS_LOGIN));
        } else {
            idleMode(true);
            post(STEP_MS, () -> status(l, STATUS_LOGOUT));
        }
    }

    /** Links to connectMac, or to the first light in range of the mesh, and logs in: one status 3. */
    public void autoConnect(LeAutoConnectParameters params) {
        idleMode(true);
        mode = MODE_CONNECT;
        Light target = null;
        for (Light l : lights) {
            if (l.inRange && (params.connectMac != null ? l.info.macAddress.equalsIgnoreCase(params.connectMac)
                    : sameBytes(l.info.meshName, params.meshName))) {
                target = l;
                break;
            }
        }
        // With no such light in range the service keeps looking until it is put to idle.
        if (target == null) return;
        Light l = target;
        if (sameBytes(l.info.meshName, params.meshName) && sameBytes(l.password, params.password)) {
            link = l;
            login = true;
            notify = params.autoEnableNotification;
            post(STEP_MS, () -> status(l, STATUS_LOGIN));
        } else {
            post(STEP_MS, () -> {
                mode = MODE_IDLE;
                status(l, STATUS_LOGOUT);
            });
        }
    }

    public void enableNotification() {
        notify = true;
    }

    /** Lights' status refresh: the simulated lights send no status notifications, so nothing follows. */
    public void autoRefreshNotify(LeRefreshNotifyParameters params) {
    }

    /** Only the version query (0xC7, 0x20) is answered, by the light at that address in the linked mesh. */
    public void sendCommandNoResponse(byte opcode, int address, byte[] params) {
        if (!login || !notify || opcode != (byte) 0xC7 || params[0] != 0x20) return;
        Light via = link;
        for (Light l : lights) {
            if (l.info.meshAddress == address && sameBytes(l.info.meshName, via.info.meshName) && sameBytes(l.password, via.password)) {
                NotificationInfo n = new NotificationInfo();
                n.params = new byte[10];
                System.arraycopy(l.info.firmwareVersion, 0, n.params, 1, 4);
                n.src = address;
                n.deviceInfo = report(new DeviceInfo(), via, STATUS_LOGIN);
                post(STEP_MS, () -> app.dispatchEvent(new NotificationEvent(EVENT + "GET_DEVICE_STATE", n)));
                return;
            }
        }
    }

    /** Updates the linked light: progress 0..100, completion, then the light restarts and the link drops. */
    public void startOta(byte[] firmware) {
        if (!login) return;
        Light l = link;
        mode = MODE_OTA;
        int step = 0;
        for (int progress = 0; progress <= 100 && progress < l.otaFailAt; progress += 10) {
            OtaDeviceInfo d = report(new OtaDeviceInfo(), l, STATUS_OTA_PROGRESS);
            d.progress = progress;
            post(++step * STEP_MS, () -> app.dispatchEvent(new DeviceEvent(STATUS_CHANGED, d)));
        }
        if (l.otaFailAt > 100) {
            byte[] version = Arrays.copyOfRange(firmware, 2, 6);
            post(++step * STEP_MS, () -> {
                l.info.firmwareVersion = version;
                l.info.firmwareRevision = new String(version, StandardCharsets.US_ASCII);
                status(l, STATUS_OTA_COMPLETED);
            });
        }
        post(++step * STEP_MS, () -> {
            link = null;
            login = false;
            notify = false;
            mode = MODE_IDLE;
            status(l, STATUS_LOGOUT);
            if (l.otaFailAt > 100) rejoin(l);
        });
    }

    /** The restarted light is back in its mesh, where the gateway hears it with its firmware. */
    private static void rejoin(Light l) {
        String say = l.info.macAddress + " " + new String(l.info.firmwareVersion, StandardCharsets.US_ASCII);
        byte[] data = say.getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket s = new DatagramSocket()) {
            InetAddress host = InetAddress.getByName(System.getProperty("ebee.gateway.host", "127.0.0.1"));
            s.send(new DatagramPacket(data, data.length, host, Integer.getInteger("ebee.gateway.port", 47000)));
        } catch (IOException e) {
            // no gateway stand-in to hear it
        }
    }

    public boolean isLogin() {
        return login;
    }

    public int getMode() {
        return mode;
    }

    /** The light logged in to, or null. */
    public DeviceInfo getConnectDevice() {
        return login ? report(new DeviceInfo(), link, STATUS_LOGIN) : null;
    }

    private Light find(String mac) {
        for (Light l : lights) if (l.info.macAddress.equalsIgnoreCase(mac)) return l;
        return null;
    }

    private void post(long delayMs, Runnable r) {
        handler.postDelayed(r, delayMs);
    }

    private void status(Light l, int status) {
        app.dispatchEvent(new DeviceEvent(STATUS_CHANGED, report(new DeviceInfo(), l, status)));
    }

    /** A copy of what the light reports, so the app cannot change the light. */
    private static <T extends DeviceInfo> T report(T d, Light l, int status) {
        DeviceInfo s = l.info;
        d.status = status;
        d.macAddress = s.macAddress;
        d.meshAddress = s.meshAddress;
        d.meshName = s.meshName.clone();
        d.firmwareVersion = s.firmwareVersion.clone();
        d.firmwareRevision = s.firmwareRevision;
        d.productUUID = s.productUUID;
        d.rssi = s.rssi;
        d.sType = s.sType;
        d.roleTypeCode = s.roleTypeCode;
        d.chipsCode = s.chipsCode;
        d.meshOtaCode = s.meshOtaCode;
        return d;
    }

    /** Equal once the zero padding at the end is left off. */
    private static boolean sameBytes(byte[] a, byte[] b) {
        return a != null && b != null && Arrays.equals(trim(a), trim(b));
    }

    private static byte[] trim(byte[] data) {
        int end = data.length;
        while (end > 0 && data[end - 1] == 0) end--;
        return Arrays.copyOf(data, end);
    }
}
