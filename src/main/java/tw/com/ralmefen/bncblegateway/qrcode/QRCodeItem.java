package tw.com.ralmefen.bncblegateway.qrcode;

/**
 * Fields of a scanned device QR code ("device/password/mac/hwver/type/uid") and the friendly name built from them.
 */
public class QRCodeItem {
    public String mDevice = "";
    public String mPassword = "";
    public String mMAC = "";
    public String mHWVER = "";
    public String mType = "";
    public String mUID = "";
    public String mFirendlyName = "";
}
