/*
 * Serializable record of an OTA target's MAC and mesh credentials, with a helper that formats a
 * bare hex MAC into colon-separated pairs.
 */
package tw.com.ralmefen.bncblegateway.Bluetooth;

import java.io.Serializable;

public class OtaDevice implements Serializable {
	private static final long serialVersionUID = 2L;
	public String mac;
	public String meshName;
	public String meshPwd;
	
	public  static String transferMAC(String macAddress) {
		if (macAddress.contains(":")) {
			return macAddress;
		} else {
			char[] mac2out = macAddress.toCharArray();
			 
			String playdataMAC = "";
			for (int i = 0; i < mac2out.length; i++) {
				playdataMAC +=mac2out[i];
				// A colon follows every odd index except the last, so "A1B2C3" becomes "A1:B2:C3".
				// Input that already contains a colon is returned unchanged.
				if(i%2==1&&i!=mac2out.length-1) {
					playdataMAC += ":";
				} 
			} 
		    return playdataMAC;
		}
	}
}
