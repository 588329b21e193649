package tw.com.ralmefen.bncblegateway.Bluetooth;

import com.telink.bluetooth.light.LightService;

/**
 * The app's light service. eBEEApplication.doInit creates it through startLightService, and from
 * then on Instance() returns it.
 */
public final class TelinkLightService extends LightService {

    private static TelinkLightService mThis;

    public TelinkLightService() {
        mThis = this;
    }

    public static TelinkLightService Instance() {
        return mThis;
    }
}
