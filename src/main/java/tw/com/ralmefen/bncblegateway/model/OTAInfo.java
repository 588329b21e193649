/*
 * Plain holder pairing a firmware version string with a numeric OTA code.
 */
package tw.com.ralmefen.bncblegateway.model;

public class OTAInfo {
    public String firmwareVersion;
    public int otaCode;

}
