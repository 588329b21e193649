/*
 * Shows the settings page for one gateway, chosen by the list index passed in the "POSITION"
 * extra. Each onStart builds a menu of restore preset, format SD card (only when mType is not 0)
 * and firmware version. Restore and format send HTTP commands through the gateway object and
 * record which one is pending in commandTyep; the reply comes back through ebee_notifyChange, and
 * parseJson uses that field to pick how to handle it. The album/capture radio buttons either open
 * the album page or request a snapshot, which arrives in ebee_notifyGetSnapshot and is cached and
 * saved. The gateway record is written to the database when the page is destroyed.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcMenuList;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Gateway - Gateway 詳細資訊的頁面
 **/

public class BltcGatewayDeviceDetailActivity extends Bltc_eBEEActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Index into BltcHomeActivity.mGatewayItems, read from the "POSITION" extra and defaulting to
     * 0; it is passed on unchanged to the album and version pages.
     */
    private int position;
    private ListView listView;
    private RadioGroup selectGatewayView;
    private RadioButton selectCapture, selectAlbum;
    private BltcMenuAdapter bltcMenuAdapter;
    private ArrayList<BltcMenuList> menus;
    private BltcDialogConfirm dialogConfirm;
    private BltcBusyDialog busyDialog;
    private BltcBusyMessageDialog busyMessageDialog;
    private BltcDialogMessage messageDialog;
    private String Url;
    private EBEEDB eBEEDB;
    private DBItem dbItem;
    private Handler handler;
    /**
     * Pending command: 1 is restore preset and 2 is format SD card. It starts at 0, so a reply
     * arriving before any command matches no case in parseJson and is ignored.
     */
    private int commandTyep;
    /**
     * Set true on every create and cleared by the first onCheckedChanged call.
     */
    private boolean first;
    private ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_device_detail);
        first = true;
        Intent intent = getIntent();
        position = intent.getIntExtra("POSITION", 0);
        // Copies the index into the inherited field; the restore preset success path passes it to
        // set_gateway_disconnect.
        eBEE_position = position;
        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        selectGatewayView = (RadioGroup) findViewById(R.id.gateway_view_group);
        selectGatewayView.setOnCheckedChangeListener(this);
        selectAlbum = (RadioButton) findViewById(R.id.select_album);
        selectAlbum.setOnClickListener(this);
        selectCapture = (RadioButton) findViewById(R.id.select_capture);
        selectCapture.setOnClickListener(this);
        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        handler = new Handler();
        dialogConfirm = new BltcDialogConfirm(this);
        busyDialog = new BltcBusyDialog(this);
        busyMessageDialog = new BltcBusyMessageDialog(this); // ***Restore Preset - 等待中顯示的對話框***
        // The message is set once here because only restore preset uses this dialog.
        busyMessageDialog.setMessage(getString(R.string.gateway_setting_restore_preset_busy));
        messageDialog = new BltcDialogMessage(this);
        messageDialog.setTitle(getString(R.string.ebee_warning_title));
        messageDialog.setButtonName(getString(R.string.button_i_know));
        // One shared single-button dialog; the restore failure and both format outcomes set their
        // own message just before showing it.
        messageDialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                messageDialog.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (eBEE_gateway == null) // ***Gateway為null - 不建立列表***
            return;

        // 0 checks album and 1 checks capture; any other value leaves both unchecked. setChecked
        // fires the group's checked-change listener but not onClick, so restoring the selection
        // does not open the album or request a snapshot.
        switch (eBEE_gateway.mSelectPicture) {
            case 0:
                selectAlbum.setChecked(true);
                break;
            case 1:
                selectCapture.setChecked(true);
                break;
        }

        String titleRestore = getString(R.string.gateway_setting_restore_preset);
        String titleFormat = getString(R.string.gateway_setting_format_sd_card);
        String titleVersion = getString(R.string.gateway_setting_device_firmware_version);

        // Gateway - 設定的清單
        menus = new ArrayList<BltcMenuList>();
        BltcMenuList menu = new BltcMenuList();
        menu.mTitle = titleRestore;
        menu.mContent = "";
        menu.Type = 0;
        menus.add(menu);
        // When mType is 0, the format row is left out and the capture button is hidden. The list
        // then has two rows, restore at 0 and version at 1, and onItemClick depends on that
        // layout.
        if (eBEE_gateway.mType != 0) {
            menu = new BltcMenuList();
            menu.mTitle = titleFormat;
            menu.mContent = "";
            menu.Type = 0;
            menus.add(menu);
        } else {
            selectCapture.setVisibility(View.INVISIBLE);
        }
        menu = new BltcMenuList();
        menu.mTitle = titleVersion;
        menu.mContent = eBEE_gateway.mVersion;
        menu.Type = 1;
        menus.add(menu);

        bltcMenuAdapter = new BltcMenuAdapter(this, menus);
        listView = (ListView) findViewById(R.id.gateway_setting_detail_list);
        listView.setAdapter(bltcMenuAdapter); // ***Gateway - Detail的列表***
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void ebee_notifyPairMode(String did, boolean mPMode) {
    }

    @Override
    protected void ebee_notifyOTAMode(String did, boolean mOMode) {
    }

    @Override
    protected void ebee_notifyChange(String did, int Command, String JSON) {
        super.ebee_notifyChange(did, Command, JSON);
        // Notifications for any other device are dropped by comparing its id with the shown
        // gateway's mDID.
        if (!did.equals(eBEE_gateway.mDID))
            return;

        // Commands 3 and 4 carry a reply body. For 6 and 7, both busy dialogs are closed whichever
        // command was pending.
        switch (Command) {
            // ***Web API 指令回應***
            case 3:
            case 4:
                parseJson(JSON);
                break;

            // ***Web API 指令失敗***
            case 6:
            case 7:
                runOnUiThread(() -> {
                    busyDialog.dismiss();
                    busyMessageDialog.dismiss();
                    ShowMessenge.showToastMessengeSHORT(BltcGatewayDeviceDetailActivity.this,
                            getString(R.string.ebee_alert_web_api_command_failed));
                });
                break;
        }
    }

    @Override
    protected void ebee_notifyGetSnapshot(String did, Bitmap bitmap) {
        super.ebee_notifyGetSnapshot(did, bitmap);
        if (!did.equals(eBEE_gateway.mDID))
            return;
        setBitmap(bitmap); // ***快照***
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;

            case R.id.select_album:
                ShowMessenge.DbgLog(getClass().getSimpleName(), "select_album");
                // Stores the choice on the home list item and on eBEE_gateway. The item is then
                // put back into mGatewayMap under its DID so the map and the list agree.
                BltcHomeActivity.mGatewayItems.get(position).mSelectPicture = 0;
                eBEE_gateway.mSelectPicture = 0;
                setTakePhoto();
                BltcHomeActivity.mGatewayMap.put(BltcHomeActivity.mGatewayItems.get(position).mDID, BltcHomeActivity.mGatewayItems.get(position));
                break;

            case R.id.select_capture:
                ShowMessenge.DbgLog(getClass().getSimpleName(), "select_capture");
                BltcHomeActivity.mGatewayItems.get(position).mSelectPicture = 1;
                eBEE_gateway.mSelectPicture = 1;
                // The busy dialog shown here stays open until setBitmap dismisses it when the
                // snapshot arrives, or until a command failure closes it.
                startCapture();
                runOnUiThread(() -> busyDialog.show());
                BltcHomeActivity.mGatewayMap.put(BltcHomeActivity.mGatewayItems.get(position).mDID, BltcHomeActivity.mGatewayItems.get(position));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This parameter shadows the field and is the row index. With mType 0, row 1 is the
        // version row, so case 1 opens the version page. Otherwise row 1 is format and row 2 is
        // version.
        switch (position) {
            case 0: // ***Gateway - Restore Preset***
                showRestorePreset();
                break;

            case 1: // ***Gateway - Format SD Card***
                if (eBEE_gateway.mType != 0)
                    showFormatSDCard();
                else
                    startDeviceVersion();
                break;

            case 2: // ***Gateway - Device Firmware Version***
                startDeviceVersion();
                break;
        }
    }

    // ***Restore Preset - dialogConfirm - YES 與 NO進行不同的設定***
    private void showRestorePreset() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(getString(R.string.gateway_setting_restore_preset_alert));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // A version string containing "demo" sends nothing and only shows a toast. The
                // host is mP2PServer and mLocalPort joined with no separator added here.
                if (!eBEE_gateway.mVersion.contains("demo")) {
                    String Host = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort;
                    Url = Host + "/cgi-bin/clean.cgi";
                    // Must be set before the request is sent so that the reply is parsed as a
                    // restore preset result.
                    commandTyep = 1;
                    eBEE_gateway.webAPIDigest.requestCommand(Url, "{\"clean\":\"1\"}", getResources().getInteger(R.integer.retry_connect));
                    // The isFinishing check stops the dialogs from being swapped on a page that is
                    // already closing.
                    if (!isFinishing())
                        runOnUiThread(() -> {
                            dialogConfirm.dismiss();
                            busyMessageDialog.show();
                        });
                } else {
                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(BltcGatewayDeviceDetailActivity.this, "Demo 版不支援此功能"));
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing()) runOnUiThread(() -> dialogConfirm.show());
    }

    // ***Format SD Card - dialogConfirm - YES 與 NO進行不同的設定***
    private void showFormatSDCard() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(getString(R.string.gateway_setting_format_alert));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                String Host = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort;
                Url = Host + "/cgi-bin/format_sd.cgi";
                commandTyep = 2;
                // Format goes through connect_webapiSDFormat rather than webAPIDigest, but its
                // reply still reaches parseJson with commandTyep 2. It uses the plain busy dialog
                // instead of the message one.
                eBEE_gateway.connect_webapiSDFormat(Url, "{\"format\":\"sdcard\"}", getResources().getInteger(R.integer.retry_connect));
                if (!isFinishing())
                    runOnUiThread(() -> {
                        dialogConfirm.dismiss();
                        busyDialog.show();
                    });
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing()) runOnUiThread(() -> dialogConfirm.show());
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (first) {
            first = false;
        }
    }

    private void setTakePhoto() {
        // Opens the album page for the same gateway index.
        Intent intent = new Intent(this, BltcAlbumActivity.class);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All four dialogs are dismissed on destroy. After that, the gateway is serialized through
        // putGatewayItemToJSON, whose return value replaces dbItem, and written to the database.
        runOnUiThread(() -> {
            busyDialog.dismiss();
            dialogConfirm.dismiss();
            messageDialog.dismiss();
            busyMessageDialog.dismiss();
        });
        if (eBEE_gateway == null) // ***Gateway為null - 不更新資料庫***
            return;

        dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
        eBEEDB.update(dbItem); // ***資料庫 - 更新***
    }

    private void parseJson(String JSON) {
        try {
            // Malformed JSON throws here, before the "result" check, and is handled in the catch
            // block.
            JSONObject jsonObject = new JSONObject(JSON);
            // A raw substring test: a reply without "result" anywhere is silently ignored. If the
            // text appears only outside the top-level key, getString throws and the catch block
            // handles it.
            if (JSON.contains("result")) { // ***從CallBack 取得JSON後比較兩種API Command的回傳***
                switch (commandTyep) {

                    // ***成功 - 延遲後斷線並關閉頁面 / 失敗 - 顯示重設失敗的對話框***
                    case 1: // ***Restore Preset***
                        String status1 = jsonObject.getString("result");
                        if (status1.equals("ok")) {
                            // On success the gateway is marked with mWifi 2 and mPower 0 and
                            // written back into both the map and the list at mPosition. The busy
                            // message stays visible for 8000 ms before the disconnect, dismissal,
                            // RESULT_OK and finish run.
                            eBEE_gateway.mWifi = 2;
                            eBEE_gateway.mPower = 0;
                            BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);
                            BltcHomeActivity.mGatewayItems.set(eBEE_gateway.mPosition, eBEE_gateway);
                            handler.postDelayed(() -> {
                                eBEEApplication.connectP2P.set_gateway_disconnect(eBEE_position);
                                busyMessageDialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }, 8000); // ***延遲8秒***
                        } else {
                            // Any result other than "ok" counts as failure, for example "fail" or
                            // an empty string.
                            runOnUiThread(() -> busyMessageDialog.dismiss());
                            if (!isFinishing())
                                runOnUiThread(() -> {
                                    messageDialog.setMessage(getString(R.string.gateway_setting_restore_preset_failed));
                                    messageDialog.show();
                                });
                        }
                        break;

                    // ***成功 - 顯示格式化SD卡成功的對話框 / 失敗 - 顯示格式化SD卡失敗的對話框***
                    case 2: // ***Format SD Card***
                        // The busy dialog is closed before the result is read, so it also closes
                        // if getString throws.
                        runOnUiThread(() -> busyDialog.dismiss());
                        String status2 = jsonObject.getString("result");
                        if (status2.equals("ok")) {
                            if (!isFinishing())
                                runOnUiThread(() -> {
                                    messageDialog.setMessage(getString(R.string.gateway_setting_format_message_succeed));
                                    messageDialog.show();
                                });
                        } else {
                            if (!isFinishing())
                                runOnUiThread(() -> {
                                    messageDialog.setMessage(getString(R.string.gateway_setting_format_message_failed));
                                    messageDialog.show();
                                });
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            // Parse errors are reported like a failed command: both busy dialogs close and the
            // same toast is shown.
            e.printStackTrace();
            runOnUiThread(() -> {
                busyDialog.dismiss();
                busyMessageDialog.dismiss();
                ShowMessenge.showToastMessengeSHORT(BltcGatewayDeviceDetailActivity.this,
                        getString(R.string.ebee_alert_web_api_command_failed));
            });
        }
    }

    private void startCapture() {
        String Host = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort;
        // Requests the gateway's small cover image. The result is delivered asynchronously through
        // ebee_notifyGetSnapshot, not returned here.
        String Url = Host + "/cover/small.jpg"; // ***取得快照***
        eBEE_gateway.webAPIDigest.requestGetSnapshotCommand(Url, 8);
    }

    // ***存到cache目錄並更新資料庫***
    private void setBitmap(Bitmap bitmap) {
        // Posted through the handler created in onCreate, so the dismissal runs on the thread that
        // created it even if the snapshot callback arrives elsewhere.
        handler.post(() -> busyDialog.dismiss());
        ExternalStorage externalStorage = new ExternalStorage();
        // The cached file is named after the gateway's MAC plus ".jpg", so each new snapshot
        // replaces the previous one for the same device.
        externalStorage.startCacheWrite(bitmap, getCacheDir().getPath(), eBEE_gateway.mMac + ".jpg");
        dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
        eBEEDB.update(dbItem);
    }

    private void startDeviceVersion() {
        // Opens the firmware version page with the same gateway index.
        Intent intent = new Intent(this, BltcGatewayVersionActivity.class);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }
}
