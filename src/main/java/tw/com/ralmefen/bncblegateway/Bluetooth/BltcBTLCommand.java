/*
 * Drives a Bluetooth mesh lighting service from the Telink library to scan for lights, connect and
 * log in, read their firmware versions and push firmware images bundled as assets to a queue of
 * lights, one at a time. A constructor builds zero-padded 16-byte mesh credentials, hands them to
 * the application's mesh and loads both firmware images with their embedded version strings.
 * Library events reach performed once addOTAEventListener has registered this object, and each
 * handler reports to the BTLCommandCallback. Once setOtaLights fills the queue and connects to its
 * head, a login triggers a delayed version request; the reply either starts the OTA or, if the
 * light is marked finished, removes it and moves on to the next queued light. OTADevice and
 * listenerCnt are static, so every instance shares the current device MAC and the registration
 * count.
 */
package tw.com.ralmefen.bncblegateway.Bluetooth;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.view.View;

import com.telink.bluetooth.TelinkLog;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.MeshEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.bluetooth.light.OtaDeviceInfo;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;
import com.telink.util.Strings;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcBTLCommand implements EventListener<String> {

    /**
     * Lookup table for bytesToHex: index 0 to 15 gives the matching uppercase hex digit.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Fixed 16-byte buffers, zero-padded past the source bytes; loginName is filled from the mesh
     * name, not from a separate login string.
     */
    private byte[] meshName, loginName, password;
    /**
     * Defaults used by the two-argument constructor, encoded as UTF-8 into the 16-byte buffers.
     */
    public static final String FACTORY_MESH_NAME = "Smart_mesh";
    public static final String FACTORY_MESH_PASSWORD = "8888";
    private String fileName;

    //燈泡更新 start
    private byte[] mFirmwareData_04;
    /**
     * Whole firmware images read by readFileVersion; startOTA sends one of them in a single call.
     */
    private byte[] mFirmwareData_03;
    /**
     * Four bytes taken from offset 2 of each image, decoded as text; they stay empty if the asset
     * cannot be read.
     */
    private String mFileVersion_04 = "",mFileVersion_03 = "";
    /**
     * Asset file names from string resources; readFileVersion picks the target buffer by comparing
     * its argument with these.
     */
    private String UPDATE_04, UPDATE_03;
    /**
     * addNewLights holds scan results and is passed as the same list object to NewLightsCallback;
     * otaLights is the update queue, whose element 0 is the next light to connect.
     */
    private ArrayList<NodeItem> addNewLights, otaLights;
    /**
     * Keyed by colon-separated MAC, so lookups by a notifying device's MAC and by OTADevice must
     * use that same form.
     */
    private HashMap<String, NodeItem> otaLightsMap;
    private Handler mHandler;
    /**
     * Static, so it is shared by all instances and also written by setOTADevice and by each
     * scanned light's click listener.
     */
    private static String OTADevice = "";
    /**
     * LightOTA false makes an OTA completion schedule a reconnect; otaFinish true makes a logout
     * trigger a new login and makes scan results go to the otaFinish callback.
     */
    private boolean LightOTA = false, otaFinish = false, onlyVersion = false;
    private BTLCommandCallback commandCallback;
    /**
     * Static count that lets only the first addOTAEventListener call register; with the shown
     * calls it stays at 0 or 1 across all instances.
     */
    private static int listenerCnt = 0;
    /**
     * Pending version-request retry, kept so a reply or a new request can cancel it with
     * removeCallbacks.
     */
    private Runnable getVersionRunnable;

    /**
     * Uses the given name both as mesh and login name; each array must be at most 16 bytes or the
     * copy loop throws. For example, name bytes "abc" become 'a','b','c' followed by 13 zero
     * bytes. Unlike the other constructor, it sets LightOTA to true.
     */
    public BltcBTLCommand(Context context, AssetManager assetsM, byte[] mesh_name, byte[] mesh_password) {
        UPDATE_04 = context.getString(R.string.light_ota_04);
        UPDATE_03 = context.getString(R.string.light_ota_03);
        addNewLights = new ArrayList<>();
        otaLights = new ArrayList<>();
        otaLightsMap = new HashMap<>();
        mHandler = new Handler();
        OTADevice = "";
        LightOTA = true;
        otaFinish = false;
        onlyVersion = false;

        meshName = new byte[16];
        for (int i = 0; i < mesh_name.length; i++) meshName[i] = mesh_name[i];

        loginName = new byte[16];
        for (int i = 0; i < mesh_name.length; i++) loginName[i] = mesh_name[i];

        password = new byte[16];
        for (int i = 0; i < mesh_password.length; i++) password[i] = mesh_password[i];

        // The application is initialised before the mesh is set up on it; the factory and current
        // credentials point at the same two arrays, so later changes to meshName's contents show
        // in both.
        eBEEApplication.getApp().doInit();
        Mesh l_mesh = new Mesh();
        l_mesh.factoryName = meshName;
        l_mesh.factoryPassword = password;
        l_mesh.name = meshName;
        l_mesh.password = password;
        eBEEApplication.getApp().setupMesh(l_mesh);
        // A failed read leaves that image null and its version empty; the error is only printed.
        readFileVersion(UPDATE_03, assetsM);
        readFileVersion(UPDATE_04, assetsM);
    }

    /**
     * Builds the same state from FACTORY_MESH_NAME and FACTORY_MESH_PASSWORD and leaves LightOTA
     * false, so OTA completions here schedule a reconnect.
     */
    public BltcBTLCommand(Context context, AssetManager assetsM) {
        UPDATE_04 = context.getString(R.string.light_ota_04);
        UPDATE_03 = context.getString(R.string.light_ota_03);
        addNewLights = new ArrayList<>();
        otaLights = new ArrayList<>();
        otaLightsMap = new HashMap<>();
        mHandler = new Handler();
        OTADevice = "";
        LightOTA = false;
        otaFinish = false;
        onlyVersion = false;

        // "Smart_mesh" encodes to 10 bytes and "8888" to 4, so the buffers end in 6 and 12 zero
        // bytes respectively.
        try {
            meshName = new byte[16];
            for (int i = 0; i < FACTORY_MESH_NAME.getBytes("UTF-8").length; i++)
                meshName[i] = FACTORY_MESH_NAME.getBytes("UTF-8")[i];

            loginName = new byte[16];
            for (int i = 0; i < FACTORY_MESH_NAME.getBytes("UTF-8").length; i++)
                loginName[i] = FACTORY_MESH_NAME.getBytes("UTF-8")[i];

            password = new byte[16];
            for (int i = 0; i < FACTORY_MESH_PASSWORD.getBytes("UTF-8").length; i++)
                password[i] = FACTORY_MESH_PASSWORD.getBytes("UTF-8")[i];
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        eBEEApplication.getApp().doInit();
        Mesh l_mesh = new Mesh();
        l_mesh.factoryName = meshName;
        l_mesh.factoryPassword = password;
        l_mesh.name = meshName;
        l_mesh.password = password;

        eBEEApplication.getApp().setupMesh(l_mesh);
        readFileVersion(UPDATE_03, assetsM);
        readFileVersion(UPDATE_04, assetsM);
    }

    public int getListenerCnt() {
        return listenerCnt;
    }

    /**
     * Registers five event types on the application; EVENT_ERROR and EVENT_OFFLINE, which
     * performed also handles, are not registered here.
     */
    public void addOTAEventListener() {
        if (listenerCnt == 0) {
            listenerCnt++;
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "addListener listenerCnt: " + listenerCnt);
            eBEEApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
            eBEEApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED", this);
            eBEEApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
            eBEEApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
            eBEEApplication.getApp().addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
        }
    }

    public void setOnlyVersion(boolean onlyVersion) {
        this.onlyVersion = onlyVersion;
    }

    /**
     * Mirrors addOTAEventListener: only when the shared count is above zero are the same five
     * types removed and the count lowered.
     */
    public void removeEventListener() {
        if (listenerCnt > 0) {
            listenerCnt--;
            eBEEApplication.getApp().removeEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
            eBEEApplication.getApp().removeEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED", this);
            eBEEApplication.getApp().removeEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
            eBEEApplication.getApp().removeEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
            eBEEApplication.getApp().removeEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
        }
    }

    public void setLightOTA(boolean isChecked) {
        this.LightOTA = isChecked;
    }

    /**
     * Delegates teardown to the application object; listeners are not removed here.
     */
    public void doDestroy() {
        eBEEApplication.getApp().doDestroy();
    }

    /**
     * Dispatches on the event type string and casts the event to the class handled for that type;
     * an event of another class under one of these names would throw ClassCastException.
     */
    @Override
    public void performed(Event<String> event) {
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                this.onLeScan((LeScanEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED":
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "LE_SCAN_COMPLETED");
                if (commandCallback != null) commandCallback.getInfo("LE_SCAN_COMPLETED", "", "");
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "LE_SCAN_TIMEOUT");
                if (commandCallback != null) commandCallback.getInfo("LE_SCAN_TIMEOUT", "", "");
                break;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                this.onDeviceStatusChanged((DeviceEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_ERROR":
                this.onMeshEventError((MeshEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_OFFLINE":
                this.onMeshEventOffline((MeshEvent) event);
                break;
            case "com.telink.bluetooth.light.GET_DEVICE_STATE":
                this.onNotificationEvent((NotificationEvent) event);
                break;
        }
    }

    /**
     * getInfo carries a status text, an optional payload such as a version or progress value, and
     * a MAC that is often empty.
     */
    public interface BTLCommandCallback {
        void NewLightsCallback(ArrayList<NodeItem> newLights);

        void getInfo(String status, String getInfo, String MAC);

        void otaFinish(NodeItem light);
    }

    public void setBTLCommandCallback(BTLCommandCallback cb) {
        this.commandCallback = cb;
    }

    /**
     * Reacts to the status code inside DeviceInfo; codes not listed below are only logged.
     */
    private void onDeviceStatusChanged(DeviceEvent event) {

        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                int status = ((DeviceInfo) event.getArgs()).status;
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "status: " + status);
                // On logout, the stored credentials are used to log in again when otaFinish is set
                // and the service reports no login.
                if (status == 4) {//0x04
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_LOGOUT");
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTADevice: " + OTADevice);
                    if (otaFinish && !TelinkLightService.Instance().isLogin()) {
                        TelinkLightService.Instance().login(loginName, password);
                    }
                    if (commandCallback != null)
                        commandCallback.getInfo("STATUS_LOGOUT", "", OTADevice);
                } else if (status == 50) {//0x32
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_OTA_COMPLETED");
                    if (commandCallback != null)
                        commandCallback.getInfo("STATUS_OTA_COMPLETED", "", OTADevice);
                    otaLightsMap.get(OTADevice).otaFinish = true;
                    if (!LightOTA)
                        mHandler.postDelayed(() -> {
                            autoConnect(OTADevice);//更新連線
                        }, 5000);
                } else if (status == 52) {//0x34
                    // Progress events carry an OtaDeviceInfo, so the args are cast to that
                    // subclass here.
                    OtaDeviceInfo OtaDeviceInfo = (OtaDeviceInfo) event.getArgs();
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_OTA_PROGRESS progress: " + OtaDeviceInfo.progress + ", OTADevice: " + OTADevice);
                    if (commandCallback != null)
                        commandCallback.getInfo("STATUS_OTA_PROGRESS", String.valueOf(OtaDeviceInfo.progress), OTADevice);
                } else if (status == 3) {//0x03
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_LOGIN");
                    OTADevice = ((DeviceInfo) event.getArgs()).macAddress;
                    if (commandCallback != null)
                        commandCallback.getInfo("STATUS_LOGIN", "", OTADevice);
                    for (int i = 0; i < addNewLights.size(); i++) {
                        if (addNewLights.get(i).mac.equals(OTADevice))
                            addNewLights.get(i).rssi = "Connect";
                        else
                            addNewLights.get(i).rssi = "";
                    }
                    if (commandCallback != null) commandCallback.NewLightsCallback(addNewLights);
                    TelinkLightService.Instance().enableNotification();
                    // After 500 ms the version request goes to the mesh address and MAC of the
                    // device that just logged in; its reply comes back through
                    // onNotificationEvent.
                    mHandler.postDelayed(() -> {
                        sendGetVersionCommand(((DeviceInfo) event.getArgs()).meshAddress, ((DeviceInfo) event.getArgs()).macAddress);//用command讀版本號
                    }, 500);
                } else if (status == 60) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_GET_FIRMWARE_COMPLETED");
                    if (commandCallback != null)
                        commandCallback.getInfo("STATUS_GET_FIRMWARE_COMPLETED", ((DeviceInfo) event.getArgs()).firmwareRevision, OTADevice);
                } else if (status == 61) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_GET_FIRMWARE_FAILURE");
                    if (commandCallback != null)
                        commandCallback.getInfo("STATUS_GET_FIRMWARE_FAILURE", "", "");
                } else if (status == 1) {//0x01
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_CONNECTED");
                    if (commandCallback != null)
                        commandCallback.getInfo("STATUS_CONNECTED", "", "");
                    TelinkLightService.Instance().login(loginName, password);
                }
                break;
            case "com.telink.bluetooth.light.EVENT_CURRENT_CONNECT_CHANGED":
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "CURRENT_CONNECT_CHANGED");
                if (commandCallback != null)
                    commandCallback.getInfo("CURRENT_CONNECT_CHANGED", "", "");
                break;
        }
    }

    /**
     * Static, so it changes the current device for every instance.
     */
    public static void setOTADevice(String MAC) {
        OTADevice = MAC;
    }

    private void onMeshEventError(MeshEvent event) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ERROR");
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTADevice: " + OTADevice);
        if (commandCallback != null) commandCallback.getInfo("ERROR", "", "");
    }

    private void onMeshEventOffline(MeshEvent event) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "Offline");
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTADevice: " + OTADevice);
        if (commandCallback != null) commandCallback.getInfo("Offline", "", "");
    }

    /**
     * params[0] selects the reply kind: 0x00 a version reply, 0x04 mesh OTA progress, 0x05 OTA
     * state; other kinds are ignored.
     */
    private void onNotificationEvent(NotificationEvent event) {
        byte[] params = ((NotificationInfo) event.getArgs()).params;
        if ((params[0] == 0x00)) {
            // Bytes 1 to 4 form the version text; for example params {0x00,'V','1','.','2'} gives
            // "V1.2".
            String ver = Strings.bytesToString(Arrays.copyOfRange(params, 0x01, 0x05));
            int src = ((NotificationInfo) event.getArgs()).src;
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), " src:" + src + " get version success: " + ver);
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "getVersion:" + Integer.toHexString(src) + "  version:" + ver);
            // A reply has arrived, so the pending retry from sendGetVersionCommand is cancelled.
            mHandler.removeCallbacks(getVersionRunnable);
            if (commandCallback != null) commandCallback.getInfo("STATUS_GET_FIRMWARE_COMPLETED", ver, "");
            // Looked up by the notifying device's MAC, which must match the colon form used as map
            // keys.
            NodeItem light = otaLightsMap.get(((NotificationInfo) event.getArgs()).deviceInfo.macAddress);
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "light: " + light);
            if (light != null) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "otafinish: " + light.otaFinish);
                // A light that already finished its update reports its new version: the scan rows
                // with its MAC are replaced by this object, it leaves the queue and map, and the
                // link is dropped before the next light is handled.
                if (light.otaFinish) {//更新完成取得新韌體版號
                    light.version = ver;
                    for (int i = 0; i < addNewLights.size(); i++) {
                        if (addNewLights.get(i).mac.equals(light.mac)) {
                            addNewLights.set(i, light);
                        }
                    }
                    otaLights.remove(light);
                    otaLightsMap.remove(light.mac);
                    TelinkLightService.Instance().disconnect();
                    TelinkLightService.Instance().idleMode(true);
                    if (commandCallback != null) commandCallback.NewLightsCallback(addNewLights);//成功更新版本號
                    // The next queued light is reached after 500 ms; a MAC without colons gets one
                    // after every second character except the last, so "A1B2C3D4E5F6" becomes
                    // "A1:B2:C3:D4:E5:F6".
                    if (otaLights.size() > 0) {
                        mHandler.postDelayed(() -> {
                            if (!otaLights.get(0).MAC.contains(":")) {
                                char[] Mac = otaLights.get(0).MAC.toCharArray();
                                String MAC = "";
                                for (int i = 0; i < Mac.length; i++) {
                                    MAC += Mac[i];
                                    if ((i % 2 == 1) && (i != Mac.length - 1)) {
                                        MAC += ":";
                                    }
                                }
                                otaLights.get(0).MAC = MAC;
                            }
                            OTADevice = otaLights.get(0).MAC;
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "Next Device " + OTADevice);
                            autoConnect(OTADevice);
                        }, 500);
                    } else {
                        // Queue empty: the last light's meshOTA byte is shown as two hex digits, 4
                        // becoming "0x04"; this padding covers 0 to 0x7F, while a negative byte
                        // gives eight hex digits and the substring call throws.
                        if (commandCallback != null)
                            commandCallback.getInfo("OTA FINISH", ver, "0x" + "00".substring(0, 2 - Integer.toHexString(light.meshOTA.byteValue()).length()) + Integer.toHexString(light.meshOTA.byteValue()));
                    }
                } else {//繼續更新
                    // Not yet updated: meshOTA 4 sends the 04 image, 3 the 03 image, 0x20 sends
                    // nothing, and any other value sends the 04 image.
                    if (light.meshOTA.byteValue() == 4)
                        startOTA(4);//繼續更新04A韌體
                    else if (light.meshOTA.byteValue() == 3)
                        startOTA(3);//繼續更新03A韌體
                    else if(light.meshOTA.byteValue() != 0x20)
                        startOTA(4);//繼續更新04A韌體
                }
            } else {//沒更新到的燈泡 (訂閱更新但是實際沒更新) && 其他燈泡
                // The reply came from a light not in the map. The next queued light is connected
                // only when the queue is non-empty.
                TelinkLightService.Instance().disconnect();
                // Unlike the finished branch, the next light is reached at once with
                // connectDevice, and its MAC is replaced only when transferMAC returns a non-empty
                // string.
                TelinkLightService.Instance().idleMode(true);
                if (otaLights.size() > 0) {
                    String MAC = OtaDevice.transferMAC(otaLights.get(0).MAC);
                    if (!MAC.equals("")) otaLights.get(0).MAC = MAC;
                    OTADevice = otaLights.get(0).MAC;
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "Next Device " + OTADevice);
                    connectDevice(OTADevice);
                }
            }

        } else if (params[0] == 0x04) {
            // Mesh progress is only logged; params[1] is the progress byte.
            TelinkLog.w("mesh ota progress: " + params[1]);
        } else if (params[0] == 0x05) {
            // The state byte is only logged: 0 idle, 2 master, anything else busy.
            int status = params[1];
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTA State response--" + status);
            if (status == 0) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTA_STATE_IDLE");
            } else if (status == 2) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTA_STATE_MASTER");
            } else {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTA State response: Busy!!! Stopped!--" + status);
            }
        }
    }

    /**
     * Reads the whole asset into a buffer sized by available() with one read call, then takes four
     * bytes from offset 2 as the version. A file shorter than 6 bytes throws inside the try and is
     * only printed; a name matching neither resource is opened but nothing is stored.
     */
    public void readFileVersion(String fileName, AssetManager assetsM) {
        try {
            byte[] ver = new byte[4];

            InputStream inputStream = assetsM.open(fileName);
            int fileLength = inputStream.available();
            if (fileName.equals(UPDATE_03)) {
                mFirmwareData_03 = new byte[fileLength];
                inputStream.read(mFirmwareData_03);
                inputStream.close();
                System.arraycopy(mFirmwareData_03, 2, ver, 0, 4);
                mFileVersion_03 = new String(ver);
                ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(),  " mFileVersion_03: " + mFileVersion_03);
            } else if (fileName.equals(UPDATE_04)) {
                mFirmwareData_04 = new byte[fileLength];
                inputStream.read(mFirmwareData_04);
                inputStream.close();
                System.arraycopy(mFirmwareData_04, 2, ver, 0, 4);
                mFileVersion_04 = new String(ver);
                ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(),  " mFileVersion_04: " + mFileVersion_04);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFileVersion_03() {
        return mFileVersion_03;
    }

    public String getFileVersion_04() {
        return mFileVersion_04;
    }

    /**
     * Clears the scan list and reports it empty at once, idles the service, then after delay ms
     * scans for devices advertising meshName with a 10-second timeout. When the application's mesh
     * is empty, no scan starts.
     */
    public void startScan(int delay) {
        addNewLights.clear();
        if (commandCallback != null) commandCallback.NewLightsCallback(addNewLights);
        TelinkLightService.Instance().idleMode(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!eBEEApplication.getApp().isEmptyMesh()) {
                    Mesh l_mesh = eBEEApplication.getApp().getMesh();
                    // meshName may have been replaced by the last scan result in onLeScan, so
                    // later scans filter on that name.
                    l_mesh.factoryName = meshName;
                    l_mesh.factoryPassword = password;
                    byte[] factoryName = l_mesh.factoryName;
                    LeScanParameters scanParams = LeScanParameters.create();
                    scanParams.setMeshName(factoryName);
                    scanParams.setOutOfMeshName("kick");
                    scanParams.setTimeoutSeconds(10);
                    TelinkLightService.Instance().startScan(scanParams);
                }
            }
        }, delay);
    }

    /**
     * Same flow as startScan but filtered by one MAC; the otaFinish flag stored here decides how
     * logouts and later scan results are handled.
     */
    public void startScanMac(int delay, String mac, boolean otaFinish) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "startScanMac: " + mac);
        this.otaFinish = otaFinish;
        addNewLights.clear();
        if (commandCallback != null) commandCallback.NewLightsCallback(addNewLights);
        TelinkLightService.Instance().idleMode(true);
        mHandler.postDelayed(() -> {
            if (!eBEEApplication.getApp().isEmptyMesh()) {
                Mesh l_mesh = eBEEApplication.getApp().getMesh();
                l_mesh.factoryName = meshName;
                l_mesh.factoryPassword = password;
                LeScanParameters scanParams = LeScanParameters.create();
                scanParams.setScanMac(mac);
                scanParams.setOutOfMeshName("kick");
                scanParams.setTimeoutSeconds(10);
                TelinkLightService.Instance().startScan(scanParams);
            }
        }, delay);
    }

    /**
     * Always idles first and always starts the notification refresh (2 repeats, 2000 ms apart).
     * The connect step is skipped when the service mode is 8, when the mesh is empty, or when its
     * name or password array is zero-length.
     */
    public void autoConnect(String MAC) {
        if (TelinkLightService.Instance() != null) {
            TelinkLightService.Instance().idleMode(true);
            if (TelinkLightService.Instance().getMode() != 8) {
                if (eBEEApplication.getApp().isEmptyMesh()) return;
                Mesh m = eBEEApplication.getApp().getMesh();
                if (m.name.length == 0 || m.password.length == 0) {
                    TelinkLightService.Instance().idleMode(true);
                    return;
                }
                LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
                connectParams.setMeshName(meshName);
                connectParams.setPassword(password);
                connectParams.setConnectMac(MAC);
                connectParams.autoEnableNotification(true);
                // During an ongoing mesh OTA the connection target becomes the mesh's OTA device
                // instead of the given MAC.
                if (m.isOtaProcessing()) {
                    connectParams.setConnectMac(m.otaDevice.mac);
                }
                TelinkLightService.Instance().enableNotification();
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "autoConnect");
                TelinkLightService.Instance().autoConnect(connectParams);
            }
            LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();
            refreshNotifyParams.setRefreshRepeatCount(2);
            refreshNotifyParams.setRefreshInterval(2000);
            TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
        }
    }

    /**
     * Connects straight to one MAC with the value 15 passed to connect, without the mesh-name and
     * password checks of autoConnect, then starts the same notification refresh.
     */
    public void connectDevice(String MAC) {
        if (TelinkLightService.Instance() != null) {
            TelinkLightService.Instance().idleMode(true);
            TelinkLightService.Instance().connect(MAC, 15);
            TelinkLightService.Instance().enableNotification();
            LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();
            refreshNotifyParams.setRefreshRepeatCount(2);
            refreshNotifyParams.setRefreshInterval(2000);
            TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
        }
    }

    /**
     * 送出讀版本號指令；3秒內沒收到回應時，已登入就重送指令，否則重新連線
     */
    public void sendGetVersionCommand(int lightMeshAddr, String OTAMac) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "sendGetVersionCommand");
        boolean isLogin = TelinkLightService.Instance().isLogin();
        if (commandCallback != null)
            commandCallback.getInfo("getVersionCommand", String.valueOf(lightMeshAddr), "");
        // The runnable is rebuilt on each call with this call's address, MAC and login state,
        // replacing any pending retry. A retry that is logged in sends again, which posts a new
        // retry; otherwise it reconnects.
        mHandler.removeCallbacks(getVersionRunnable);
        getVersionRunnable = () -> {
            if (isLogin)
                sendGetVersionCommand(lightMeshAddr, OTAMac);
            else
                connectDevice(OTAMac);
        };
        mHandler.postDelayed(getVersionRunnable, 3000);
        // Sent with no direct response; the answer arrives as a GET_DEVICE_STATE notification, and
        // onNotificationEvent cancels the retry posted above when params[0] is 0.
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xC7, lightMeshAddr, new byte[]{0x20, 0x00});
    }

    /**
     * The queue keeps the caller's NodeItem objects, so normalising their MACs in place also
     * changes the queued items. With duplicate MACs the later item replaces the earlier in the map
     * while both stay queued; an empty list only clears state.
     */
    public void setOtaLights(ArrayList<NodeItem> otaLights) {
        this.otaLights.clear();
        this.otaLightsMap.clear();
        this.otaLights.addAll(otaLights);
        for (int i = 0; i < otaLights.size(); i++) {
            String MAC = OtaDevice.transferMAC(otaLights.get(i).MAC);
            if (!MAC.equals("")) otaLights.get(i).MAC = MAC;
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "setOtaLights: " + otaLights.get(i).MAC);
            this.otaLightsMap.put(otaLights.get(i).MAC, otaLights.get(i));
        }
        if(otaLights.size() > 0) {
            OTADevice = otaLights.get(0).MAC;
            connectDevice(OTADevice);
        }
    }

    /**
     * Does nothing unless the application reports a connected device; PID values other than 3 and
     * 4 are ignored.
     */
    public void startOTA(int PID) {
        if (eBEEApplication.getApp().getConnectDevice() != null) {
            if (PID == 4) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "mFirmwareData_04");
                TelinkLightService.Instance().startOta(mFirmwareData_04);
            } else if (PID == 3) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "mFirmwareData_03");
                TelinkLightService.Instance().startOta(mFirmwareData_03);
            }

        }
    }

    private void onLeScan(LeScanEvent event) {

        // A device address of -1 from the mesh stops handling of every scan event.
        if (eBEEApplication.getApp().getMesh().getDeviceAddress() == -1) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "哎呦，网络里的灯泡太多了！目前可以有256灯");
            return;
        }

        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                if (commandCallback != null) commandCallback.getInfo("LE_SCAN", "", "");
                NodeItem light = new NodeItem();
                DeviceInfo args = (DeviceInfo) event.getArgs();
                // Overwrites the stored mesh name with the scanned device's, which later scans and
                // autoConnect then use.
                meshName = args.meshName;

                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "mac: " + args.macAddress);
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "firmwareVersion: " + byteToASCII(args.firmwareVersion));
                light.mac = args.macAddress;
                light.selected = false;
                light.otaFinish = false;
                light.meshId = args.meshAddress;
                light.firmwareRevision = args.firmwareRevision;
                light.typeId = args.productUUID;
                light.rssi = args.rssi + "";
                light.sType = args.sType;
                light.roleType = args.roleTypeCode;
                light.chipsType = args.chipsCode;
                light.meshOTA = args.meshOtaCode;
                light.progress = 0;
                light.scanExist = true;
                light.showProgress = false;
                light.updateEnable = false;
                light.version = byteToASCII(args.firmwareVersion);
                // meshOtaCode 3 is compared against the 03 image version, 0x20 is never marked
                // updatable, and any other code is compared against the 04 image.
                if (args.meshOtaCode == 3) {//判斷要更新1,2,3,4.0還是4.1和以後版本
                    light.updateEnable = updateEnable(byteToASCII(args.firmwareVersion), getFileVersion_03());
                } else if (args.meshOtaCode != 0x20) {
                    light.updateEnable = updateEnable(byteToASCII(args.firmwareVersion), getFileVersion_04());
                }
                // For firmware "V0.F", sType -1 or 0 gives BM021; otherwise sType 10, 11, 12 map
                // to BM020, BM023, BM025 and 0 to BM021. Other values leave SType unset.
                if (byteToASCII(args.firmwareVersion).equals("V0.F")) {
                    if (light.sType == -1 || light.sType == 0) {
                        light.SType = "BM021";
                    } else {//是RGB燈
                        switch (light.sType) {
                            case 10:
                                light.SType = "BM020";
                                break;
                            case 11:
                                light.SType = "BM023";
                                break;
                            case 12:
                                light.SType = "BM025";
                                break;
                        }
                    }
                } else {                      //還有0-10V、Dimming等
                    switch (light.sType) {
                        case 10:
                            light.SType = "BM020";
                            break;
                        case 11:
                            light.SType = "BM023";
                            break;
                        case 12:
                            light.SType = "BM025";
                            break;
                        case 0:
                            light.SType = "BM021";
                            break;
                    }
                }

                // A click toggles selection and sets the shared OTADevice to the view's tag.
                light.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "light onclick " + v.getTag());
                        OTADevice = (String) v.getTag();
                        light.selected = !light.selected;
                    }
                });
                //判斷搜尋到的燈泡是不是有存在
                boolean otaLightsExist = false;
                // Entries are matched by MAC; an existing entry is left unchanged and the new
                // object is not stored, though it still reaches the otaFinish callback below.
                for (int i = 0; i < addNewLights.size(); i++) {
                    if (addNewLights.get(i).mac.equals(((DeviceInfo) event.getArgs()).macAddress)) {
                        otaLightsExist = true;
                        break;
                    }
                }
                if (!otaLightsExist) {
                    light.nodeName = getLightName(args.productUUID, args.macAddress);
                    addNewLights.add(light);
                } else ShowMessenge.DbgLog(this.getClass().getSimpleName(), "isExist");
                if (commandCallback != null) commandCallback.NewLightsCallback(addNewLights);
                if (otaFinish) {
                    light.nodeName = getLightName(args.productUUID, args.macAddress);
                    if (commandCallback != null) commandCallback.otaFinish(light);
                }
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED":
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "LE_SCAN_COMPLETED");
                if (commandCallback != null) commandCallback.getInfo("LE_SCAN_COMPLETED", "", "");
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "LE_SCAN_TIMEOUT");
                if (commandCallback != null) commandCallback.getInfo("LE_SCAN_TIMEOUT", "", "");
                break;
        }
    }


    /**
     * The suffix is characters 9 to 11 of the MAC without colons, the last three hex digits of a
     * 12-digit MAC: type 0x02 with "A1:B2:C3:D4:E5:F6" gives "CCT_5F6". A MAC shorter than 12
     * digits after stripping throws.
     */
    private String getLightName(int productType, String mac) {
        switch (productType) {
            case 0x01:
                return "SC_" + mac.replace(":", "").substring(9, 12);
            case 0x02:
                return "CCT_" + mac.replace(":", "").substring(9, 12);
            case 0x03:
                return "RGB_" + mac.replace(":", "").substring(9, 12);
            case 0x04:
                return "RGBW_" + mac.replace(":", "").substring(9, 12);
            case 0x05:
                return "RGBWW_" + mac.replace(":", "").substring(9, 12);
            case 0x06:
                return "DIMMER_" + mac.replace(":", "").substring(9, 12);
            case 0x0C:
                return "Remote_" + mac.replace(":", "").substring(9, 12);
            case 0x0D:
                return "Motion_" + mac.replace(":", "").substring(9, 12);
            case 0x10:
                return "Repeater_" + mac.replace(":", "").substring(9, 12);
            case 0x11:
                return "Relay_" + mac.replace(":", "").substring(9, 12);
            case 0x14:
                return "Switch_" + mac.replace(":", "").substring(9, 12);
            case 0x15:
                return "CO_" + mac.replace(":", "").substring(9, 12);
            case 0x18:
                return "Triac0~10v_" + mac.replace(":", "").substring(9, 12);
            case 0x1A:
                return "Triac1~10v_" + mac.replace(":", "").substring(9, 12);
            default:
                return "UNKNOW_" + mac.replace(":", "").substring(9, 12);
        }
    }

    /**
     * Each byte becomes two uppercase digits, high nibble first; masking with 0xFF keeps negative
     * bytes in 0 to 255, so {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Decodes with the platform default charset, so any byte that charset does not map becomes a
     * replacement character.
     */
    private String byteToASCII(byte[] bytes) {
        return new String(bytes);
    }

    /**
     * Compares only the part after the first '.' or ',', so "V1.2" against "V1.1" returns true.
     * The longer part counts as the greater one, so "10" is above "9"; parts of equal length are
     * compared as plain strings. Two empty strings return true. If either string lacks a
     * separator otherwise, index 1 is out of range and the call throws.
     */
    public boolean updateEnable(String nowVer, String fileVer) {
        // With more than one separator, index 1 is only the text between the first and second:
        // "A,0.0A" becomes "A,0,0A" and the compared part is "0".
        String fileVersion = fileVer.replace('.', ',');
        String deviceVersion = nowVer.replace('.', ',');
        if (deviceVersion.equals("") && fileVersion.equals("")) return true;
        //fileVersion字串比deviceVersion[1]大也能update
        //ex       A,0.0A or A,1.0A
        String filePart = fileVersion.split(",")[1], devicePart = deviceVersion.split(",")[1];
        if (filePart.length() != devicePart.length() ? filePart.length() > devicePart.length() : filePart.compareTo(devicePart) > 0) return true;
        else return false;
    }
}
