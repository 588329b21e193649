/*
 * Row model for a list of lights in an update screen, built on the data-binding library. Each
 * setter for a @Bindable field stores the value and calls notifyPropertyChanged with the generated
 * BR id, so bound views refresh. Writing a public field directly skips that notice, so the view
 * keeps showing the old value.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.view.View;

import tw.com.ralmefen.bncblegateway.BR;

public class BltcUpdateLight extends BaseObservable{

    @Bindable
    public String mac;
    @Bindable
    public boolean selected;

    @Bindable
    public String rssi;

    @Bindable
    public boolean scanExist;

    @Bindable
    public View.OnClickListener onClickListener;

    @Bindable
    public int progress;

    /**
     * No setter here raises a notice for this field, so views bound to it refresh only when
     * another notice rebinds the row.
     */
    @Bindable
    public boolean showProgress;

    @Bindable
    public String deviceName;
    public int meshAddress;
    public String firmwareRevision;
    public int firmwareVersion;
    public Byte meshOTA;

    public Byte roleType;
    public Byte sType;

    public Byte chipsType;
    public boolean otafinish;

    public int type;


    public void setMac(String mac) {
        this.mac = mac;
        notifyPropertyChanged(BR.mac);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        notifyPropertyChanged(BR.selected);
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
        notifyPropertyChanged(BR.rssi);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        notifyPropertyChanged(BR.onClickListener);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        notifyPropertyChanged(BR.progress);
    }

    /**
     * Sends no change notice, because type is not a bindable property.
     */
    public void setType(int type) {this.type = type;}

    public void setScanExist(boolean scanExist) {
        this.scanExist = scanExist;
        notifyPropertyChanged(BR.scanExist);
    }

    public void setDeviceName(String deviceName) {this.deviceName = deviceName; notifyPropertyChanged(BR.deviceName);}

}
