/*
 * Checks whether any location provider is on and shows dialogs that send the user to location
 * settings, turn Wi-Fi on, or move on to the new-gateway instruction screen. Each show method
 * builds its dialog and wires its buttons on the calling thread, then posts the show call to the
 * activity's UI thread. The Wi-Fi and GPS prompts post the show only while the activity is not
 * finishing. The GPS prompt's confirm button starts the settings page with GPS_CODE, so the
 * caller's onActivityResult has to match that code.
 */
package tw.com.ralmefen.bncblegateway.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.View;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogConfirm;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogMessage;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewayNewDeviceInstructionActivity;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * 提供GPS和WIFI功能查找和提示訊息
 */
public class WiFiGpsUtil {

    /**
     * 開啟gps設定頁的請求碼, 用來在 onActivityResult 上辨識
     */
    public static final int GPS_CODE = 222222;

    /**
     * 用來偵測是否開起了gps功能, 使用NETWORK_PROVIDER 和 GPS_PROVIDER
     *
     * @param context 使用環境
     * @return true 已開啟, false 未開啟
     */
    public static boolean isOpenGps(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        ShowMessenge.DbgLog("WiFiGpsUtil", "gps: " + gps);
        boolean wifi = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        ShowMessenge.DbgLog("WiFiGpsUtil", "network: " + wifi);
        // Either provider is enough: with GPS off and network location on, the result is true.
        return gps || wifi;
    }

    /**
     * 跳出gps設定頁, 等用戶開啟並且返回
     *
     * @param act 使用環境
     */
    public static final void openGPS(Activity act) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Started for a result so the calling activity gets an onActivityResult call with GPS_CODE
        // when the user returns and can run isOpenGps again.
        act.startActivityForResult(intent, GPS_CODE);
    }

    /**
     * 提示wifi加入訊息, 這個是在 要加入gateway的時候用的
     *
     * @param context     使用環境
     * @param finishActiv 按下按鈕後要結束的activity
     */
    public static final void showWiFiConnectMessage(final Context context, final Activity finishActiv) {
        final BltcDialogMessage message = new BltcDialogMessage(context);
        message.setTitle(context.getString(R.string.ebee_warning_title));
        message.setMessage(context.getString(R.string.gateway_add_instruction_step_2));
        message.setButtonName(context.getString(R.string.button_i_know));
        // The listener uses finishActiv, not context, to start the next screen and to close the
        // current one.
        message.setOnButtonClickListener(view -> {
            Intent intent = new Intent(context, BltcGatewayNewDeviceInstructionActivity.class);
            // CLEAR_TOP together with SINGLE_TOP brings back an instruction activity already in
            // the task and drops the screens above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            finishActiv.startActivity(intent);
            // Finishing right after startActivity removes the current screen, so pressing back
            // does not return to it.
            finishActiv.finish();
        });

        /*
          在UI 上執行
         */
        finishActiv.runOnUiThread(message::show);
    }

    /**
     * 提示直接開啟wifi, 顯示後可以選擇是否直接開啟wifi功能或是取消
     *
     * @param context  使用環境
     * @param activity 使用環境
     * @param goBack   是否回上一頁
     */
    public static final void showWiFiOpenMessage(final Context context, final Activity activity, final boolean goBack) {
        final BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(context);
        dialogConfirm.setTitle(context.getString(R.string.ebee_alert_open_wifi));
        dialogConfirm.setMessage(context.getString(R.string.gateway_add_instruction_step_2));
        dialogConfirm.setButtonName(context.getString(R.string.button_open_wifi),
                context.getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // The Wi-Fi service is taken from the application context so the manager does not
                // keep a reference to the activity.
                WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
                /*
                  在UI 上執行
                 */
                activity.runOnUiThread(dialogConfirm::dismiss);
                // The open-Wi-Fi path finishes the activity whatever goBack is.
                activity.finish();
            }

            @Override
            public void onNegativeButtonClick(View view) {
                /*
                在UI 上執行
                 */
                activity.runOnUiThread(dialogConfirm::dismiss);
                // Cancel leaves the screen only when goBack is true; otherwise the user stays on
                // it with Wi-Fi still off.
                if (goBack)
                    activity.finish();
            }
        });
        ShowMessenge.DbgLog("WiFiGpsUtil", "goBack: " + goBack);
        // When the activity is already finishing, the dialog is never shown and its listeners
        // never run.
        if (!activity.isFinishing()) {
            /*
             * 在UI 上執行
             */
            activity.runOnUiThread(dialogConfirm::show);
        }
    }

    /**
     * gps打開message, 讓使用者知道要開啟gps功能
     *
     * @param context  使用環境
     * @param activity 使用環境
     * @param goBack   是否回上一頁
     */
    public static final void showGpsOpenMessage(final Context context, final Activity activity, final boolean goBack) {
        final BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(context);
        dialogConfirm.setTitle(context.getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(context.getString(R.string.ebee_alert_open_gps));
        dialogConfirm.setButtonName(context.getString(R.string.button_confirm),
                context.getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // Unlike cancel, this branch neither dismisses the dialog nor finishes the
                // activity; it only opens the settings page.
                WiFiGpsUtil.openGPS(activity);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                /*
                  在UI 上執行
                 */
                activity.runOnUiThread(dialogConfirm::dismiss);
                // As with the Wi-Fi prompt, cancel closes the screen only when goBack is true.
                if (goBack)
                    activity.finish();
            }
        });
        ShowMessenge.DbgLog("WiFiGpsUtil", "goBack: " + goBack);
        if (!activity.isFinishing()) {
            /*
              在UI 上執行
             */
            activity.runOnUiThread(dialogConfirm::show);
        }
    }
}
