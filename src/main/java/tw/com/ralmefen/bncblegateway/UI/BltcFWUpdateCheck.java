/*
 * Decides whether a device's firmware version reaches a minimum stored in string resources for a
 * chosen feature, and can ask the user to update when it does not. The constructors run the
 * comparison at once, so getNewVer is ready right after construction. Only the seven-argument
 * constructor sets the context, activity, handler and dialog that showMessage needs. Its confirm
 * path opens BltcGatewayVersionActivity for the same position. Its cancel path closes the calling
 * activity unless setGoback(false) was called.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcFWUpdateCheck {

    /**
     * Values for the type argument, choosing which minimum-version string is compared against.
     */
    public static final int peripheral_api_version = 0;
    public static final int bt_new_add_version = 1;

    /**
     * True when no minimum applies or the device version is at least the minimum.
     */
    private boolean newVer;
    private Context context;
    private Activity activity;
    private BltcDialogConfirm bltcDialogConfirm;
    private Runnable confirm;
    private Runnable cancel;
    private Handler handler;
    /**
     * Whether cancelling the update dialog finishes the activity; true unless changed by
     * setGoback.
     */
    private boolean goback;
    private int position;

    /**
     * Comparison only; context, activity, handler and dialog stay null, so showMessage cannot be
     * used from this constructor.
     */
    public BltcFWUpdateCheck(GatewayItem gatewayItem, int type) {
        goback = true;
        newVersion(gatewayItem, type);
    }

    public BltcFWUpdateCheck(Activity activity, Context context, int position, GatewayItem gatewayItem, int type, Runnable confirmListner, Runnable cancelListner) {
        this.context = context;
        this.activity = activity;
        confirm = confirmListner;
        cancel = cancelListner;
        this.position = position;

        goback = true;

        // The handler uses the looper of the thread that builds this object, and every dialog step
        // is posted to it.
        handler = new Handler();
        bltcDialogConfirm = new BltcDialogConfirm(context);

        newVersion(gatewayItem, type);
    }

    private void newVersion(GatewayItem gatewayItem, int type) {
        String new_ver = "";
        int deviceType = gatewayItem.mType;
        String ver = gatewayItem.mVersion;

        // deviceType 0 is the gateway itself
        switch (type) {
            case peripheral_api_version: {
                // For the peripheral API check the gateway has no minimum, so new_ver stays empty.
                if (deviceType != 0) {
                    new_ver = eBEEApplication.getAppContext().getString(R.string.gateway_peripheral_api_version_cmlamp);
                }
                break;
            }
            case bt_new_add_version: {
                if (deviceType != 0) {
                    new_ver = eBEEApplication.getAppContext().getString(R.string.bt_new_add_version_cmlamp);
                } else {
                    new_ver = eBEEApplication.getAppContext().getString(R.string.bt_new_add_version_gateway);
                }
                break;
            }
        }

        // An empty minimum, which an unknown type also yields, counts as up to date.
        if (new_ver.equals("")) {
            newVer = true;
        } else {
            // Dots become slashes before splitting, so 1.2.3 and 1/2/3 both give three parts; each
            // part compared must parse as an int.
            String[] parts = ver.replace(".", "/").split("/");
            for(int i = 0; i < parts.length; i++) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ver: " + i + ", " + parts[i]);
            }
            String[] new_parts = new_ver.replace(".", "/").split("/");
            for(int i = 0; i < new_parts.length; i++) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "new_ver: " + i + ", " + new_parts[i]);
            }

            // compare major, minor and patch in order
            if (Integer.parseInt(parts[0]) != Integer.parseInt(new_parts[0])) {
                newVer = Integer.parseInt(parts[0]) > Integer.parseInt(new_parts[0]);
            } else if (Integer.parseInt(parts[1]) != Integer.parseInt(new_parts[1])) {
                newVer = Integer.parseInt(parts[1]) > Integer.parseInt(new_parts[1]);
            } else {
                // Only equal major and minor reach the patch test, where equality counts as new
                // enough: device 1.3.0 against minimum 1.3.0 gives 0 >= 0, true, while device
                // 1.2.3 against 1.3.0 already stopped at minor, 2 > 3, false.
                newVer = Integer.parseInt(parts[2]) >= Integer.parseInt(new_parts[2]);
            }
        }
    }

    public boolean getNewVer() {
        return newVer;
    }

    public void setGoback(boolean condition) {
        goback = condition;
    }

    public void showMessage() {
        bltcDialogConfirm.setTitle(context.getString(R.string.ebee_warning_title));
        bltcDialogConfirm.setMessage(context.getString(R.string.ebee_alert_update_fw));
        bltcDialogConfirm.setButtonName(context.getString(R.string.button_confirm), context.getString(R.string.button_cancel));
        bltcDialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // Posted in order: the caller's confirm runnable, then the version screen for this
                // position, then the dismiss.
                if (confirm != null) {
                    handler.post(confirm);
                }

                handler.post(() -> {
                    Intent info = new Intent(activity, BltcGatewayVersionActivity.class);
                    info.putExtra("POSITION", position);
                    activity.startActivity(info);
                });

                handler.post(() -> bltcDialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View view) {
                // Posted in order: the caller's cancel runnable, then finishing the activity if
                // goback is set, then the dismiss.
                if (cancel != null) {
                    handler.post(cancel);
                }

                if (goback) {
                    handler.post(() -> activity.finish());
                }

                handler.post(() -> bltcDialogConfirm.dismiss());
            }
        });

        // Showing is posted too, so it runs after anything already queued on the handler.
        handler.post(() -> bltcDialogConfirm.show());
    }
}
