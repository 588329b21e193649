/*
 * Holds one mesh network's state: its devices, its light nodes, the network and factory
 * credentials as byte arrays, and an optional OTA target. getDeviceAddress scans the device list
 * for the lowest free mesh address. isOtaProcessing decodes the stored name and password and
 * checks whether the OTA target was recorded for this same mesh.
 */
package tw.com.ralmefen.bncblegateway.Bluetooth;

import android.text.TextUtils;

import com.telink.bluetooth.light.DeviceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class Mesh implements Serializable {
    public List<DeviceInfo> devices = new ArrayList<>();
    public List<NodeItem> lights = new ArrayList<>();
    public byte[] name;
    public byte[] password;
    public byte[] factoryName;
    public byte[] factoryPassword;
    public OtaDevice otaDevice;
    /**
     * Returns 1 for a null or empty list. Otherwise it tries each candidate from 1 to 254 against
     * every device, so it returns the first gap. For example, devices at 1, 2 and 4 give 3. It
     * returns -1 only when all 254 candidates are taken.
     */
    public int getDeviceAddress() {
        if (devices == null || devices.size() == 0) {
            return 1;
        } else {
            for (int i=1; i<255; i++) {
                boolean canUse = true;
                for (DeviceInfo device : devices) {
                    if (device.meshAddress == i) {
                        canUse = false;
                        break;
                    }
                }
                if (canUse) {
                    return i;
                }
            }
            // there is no free address
            return -1;
        }
    }

    private static final long serialVersionUID = 1L;

    public boolean isOtaProcessing() {
        // new String(byte[]) decodes with the platform default charset, so the comparison holds
        // only if meshName and meshPwd were stored from the same encoding.
        return this.name != null && this.password != null && otaDevice != null
                && !TextUtils.isEmpty(this.otaDevice.mac) && !TextUtils.isEmpty(otaDevice.meshName)
                && !TextUtils.isEmpty(otaDevice.meshPwd) && new String(this.name).equals(otaDevice.meshName) && new String(this.password).equals(otaDevice.meshPwd);
    }
}
