package tw.com.ralmefen.bncblegateway.ebeenetserver;

import java.net.URL;

/**
 * One device found by UPnPDiscovery: the LOCATION of its SSDP reply and the fields read from the
 * description XML there. Two devices are the same when their description URL is.
 */
public class UPnPDevice {
    private final String location;
    private final String hostAddress;
    private final String friendlyName;
    private final String udn;
    private final String serialNumber;

    UPnPDevice(URL location, String friendlyName, String udn, String serialNumber) {
        this.location = location.toString();
        // "host:port", or just "host" for port 80, so "http://" + address reaches the device
        int port = location.getPort();
        this.hostAddress = (port == -1 || port == 80) ? location.getHost() : location.getHost() + ":" + port;
        this.friendlyName = friendlyName;
        this.udn = udn;
        this.serialNumber = serialNumber;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getUDN() {
        return udn;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UPnPDevice && ((UPnPDevice) o).location.equals(location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return "UPnPDevice{friendlyName=" + friendlyName + ", UDN=" + udn + ", serialNumber=" + serialNumber
            + ", location=" + location + "}";
    }
}
