// Stand-in for the Telink Bluetooth mesh SDK's LeBluetooth: the phone's Bluetooth adapter, through the
// framework's BluetoothAdapter (shadowed by Robolectric). enable() also sends the state broadcasts the
// system would send, posted to the main looper.
package com.telink.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class LeBluetooth {

    private static final LeBluetooth instance = new LeBluetooth();

    public static LeBluetooth getInstance() {
        return instance;
    }

    public boolean isSupport(Context context) {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean enable(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;
        if (adapter.isEnabled()) return true;
        if (!adapter.enable()) return false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> context.sendBroadcast(stateChanged(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_OFF)));
        handler.postDelayed(() -> context.sendBroadcast(stateChanged(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON)), 200);
        return true;
    }

    private static Intent stateChanged(int state, int previous) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
    }
}
