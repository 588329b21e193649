package tw.com.ralmefen.bncblegateway.Util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogConfirm;
import tw.com.ralmefen.bncblegateway.eBEEApplication;

/**
 * Resource look-ups for classes without a context, hex decoding, and the offline warning dialogs.
 */
public class BltcUtil {

    private static Context context;

    public BltcUtil(Context context) {
        BltcUtil.context = context.getApplicationContext();
    }

    private static Resources getResources() {
        return context != null ? context.getResources() : eBEEApplication.getAppResources();
    }

    public static String getStringResource(int id) {
        return getResources().getString(id);
    }

    public static String[] getStringArray(int id) {
        return getResources().getStringArray(id);
    }

    /**
     * One character per entry, '1' for true and '0' for false, e.g. {true, false, true} gives "101".
     */
    public static String booleanArrayToString(boolean[] array) {
        StringBuilder builder = new StringBuilder();
        for (boolean b : array) {
            builder.append(b ? '1' : '0');
        }
        return builder.toString();
    }

    /**
     * Two hex digits per byte, e.g. "0a1B" gives {0x0a, 0x1b}.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) + Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return data;
    }

    /**
     * Warns that the target is offline. Confirm runs go; cancel, or backing out of the dialog, runs noGo when
     * there is one.
     */
    public static void showOffLineWarning(Activity activity, String nodeName, Runnable go, Runnable noGo) {
        showWarning(activity, String.format(activity.getString(R.string.light_message_target_offline), nodeName), go, noGo);
    }

    /**
     * Same as showOffLineWarning, for a group with an offline member: the message names the group and the member.
     */
    public static void showGroupMemberOffLineWarning(Activity activity, String groupName, String nodeName, Runnable go, Runnable noGo) {
        showWarning(activity, groupName + ": " + String.format(activity.getString(R.string.light_message_target_offline), nodeName), go, noGo);
    }

    private static void showWarning(Activity activity, String message, Runnable go, Runnable noGo) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            BltcDialogConfirm dialog = new BltcDialogConfirm(activity);
            dialog.setTitle(activity.getString(R.string.ebee_alert_target_offline_title));
            dialog.setMessage(message);
            dialog.setButtonName(activity.getString(R.string.button_confirm), activity.getString(R.string.button_cancel));
            dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View view) {
                    go.run();
                }

                @Override
                public void onNegativeButtonClick(View view) {
                    if (noGo != null) {
                        noGo.run();
                    }
                }
            });
            dialog.setOnCancelListener(d -> {
                if (noGo != null) {
                    noGo.run();
                }
            });
            dialog.show();
        });
    }
}
