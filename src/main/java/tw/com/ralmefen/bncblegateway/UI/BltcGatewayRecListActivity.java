/*
 * Lists the clips a gateway has recorded for one date and downloads chosen clips to the phone. The
 * clips appear in two tabs, full-time ("schedule") and event ("md"). Each listing goes out as a
 * listFile JSON command through webAPIDigest. Each reply comes back through ebee_notifyChange into
 * parseJson, which pairs it with the first queued entry in mCommands, so replies are taken to
 * arrive in the order they were sent. parseJson gathers hour folders into mHours and clips into
 * mRecLists, then walks the hour folders one request at a time before showFullList filters the
 * clips into the current tab. Thumbnails are requested in getPhoto and arrive in
 * ebee_notifyGetSnapshot, while downloads chain file by file through dowonloadFile under the
 * downloadStatus states.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.downloader.PRDownloader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEAppcompatActivity;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIDigest;
import tw.com.ralmefen.bncblegateway.model.OnFileDownloadListener;
import tw.com.ralmefen.bncblegateway.model.OnRecListCallBack;
import tw.com.ralmefen.bncblegateway.model.RecList;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Handles clicks for the back image and the download button row. eBEE_gateway and eBEE_position,
 * which much of the code relies on, are inherited from the base activity.
 */
public class BltcGatewayRecListActivity extends Bltc_eBEEAppcompatActivity implements View.OnClickListener {
    /**
     * Download button states: NOT_DOWNLOAD shows no checkboxes, START_DOWNLOAD shows checkboxes
     * while files are picked, and DOWNLOADING means a download chain was started from the reminder
     * dialog.
     */
    private final static int NOT_DOWNLOAD = 0;
    private final static int START_DOWNLOAD = 1;
    private final static int DOWNLOADING = 2;
    /**
     * Static, so it is shared by every instance of this activity; it guards mCommands, which is
     * filled when commands are sent and drained when replies are parsed.
     */
    private final static ReentrantLock command_lock = new ReentrantLock();
    /**
     * Set when a started activity returns, so the next resume keeps the current list instead of
     * loading it again; resume clears it.
     */
    private static boolean activityResult;
    /**
     * mType is the selected tab index (0 full-time, 1 event) and picks which listing a reply may
     * draw; position is the gateway index taken from the intent.
     */
    private int mType, position;
    /**
     * mPosition is the next hour folder to request and mCount is the number of hour folders, or -1
     * until the date-level reply sets it. vCount counts thumbnails still outstanding, and count is
     * the number of selected files reported by a list view.
     */
    private int year, month, date, mPosition, mCount, downloadStatus, downloadProgress, vCount, count;
    /**
     * mDate and mToday use the yyyy/MM/dd form, which is also the form of RecList.mDate, so plain
     * string equality matches them. downloadingFileName names the file shown in the cancel dialog,
     * and "" means none has started.
     */
    private String mUrl, mCommand, mDeviceModel, mToday, mDate, downloadingFileName;
    /**
     * interruptFull and interruptEvent mark a tab whose hour-folder walk was dropped because the
     * other tab was current, so the next switch to that tab requests the listing again even when
     * cached entries exist.
     */
    private boolean downloadCbxShow, interruptFull, interruptEvent, backstage;
    private ArrayList<BltcGatewayRecListView> pageList;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private BltcGatewayRecListView mFull, mEvent;
    private ArrayList<RecList> mRecLists;
    /**
     * mHours holds hour folder names for mDate, mCommands holds sent but unanswered commands, and
     * the selected-position lists hold row indexes as strings.
     */
    private ArrayList<String> mHours, mCommands, mFullSelectedPosition, mEventSelectedPosition, mNames;
    private BltcBusyDialog busyDialog;
    private BltcDialogDatePicker dialogDatePicker;
    private BltcDialogMessage dialogMessage;
    private BltcDialogConfirm dialogConfirm;
    private TextView downloadTxv;
    private RelativeLayout busyMaskLayout;
    private ImageView imgDownload;
    private PowerManager.WakeLock mWakeLock;
    private Handler handler;
    /**
     * showListRunnable is kept so a tab switch can remove a list-building task that has been
     * posted but has not run yet.
     */
    private Runnable busyDismiss, showDownloadingProgress, showListRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without a CALLER_NAME extra the activity finishes and opens BltcHomeActivity with
        // FIREBASE set to "push". The setup in the guarded block below then never runs.
        if (getIntent().getStringExtra("CALLER_NAME") == null) {
            Intent returnIntent = new Intent(this, BltcHomeActivity.class);
            returnIntent.putExtra("FIREBASE", "push");
            finish();
            startActivityForResult(returnIntent, 0);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_rec_list);
        interruptFull = false;
        interruptEvent = false;
        Intent intent = getIntent();
        if (intent.getStringExtra("CALLER_NAME") != null) {
            position = intent.getIntExtra("POSITION", 0);
            eBEE_position = position;
            ((ImageView) findViewById(R.id.image_back)).setOnClickListener(this);
            imgDownload = findViewById(R.id.image_download);
            busyMaskLayout = findViewById(R.id.layout_busy);
            busyMaskLayout.setOnTouchListener((v, event) -> false);
            busyMaskLayout.setVisibility(View.INVISIBLE);
            ((RelativeLayout) findViewById(R.id.layout_button)).setOnClickListener(this);
            downloadTxv = findViewById(R.id.download_txv);
            // Today is formatted as yyyy/MM/dd and split on "/" into year, month and day for the
            // date picker. The month here is 1-based, so the picker later receives month - 1.
            CharSequence today = DateFormat.format("yyyy/MM/dd", Calendar.getInstance().getTime());
            mDate = String.valueOf(today);
            mToday = String.valueOf(today);
            mType = 0;
            String date_array[] = mDate.split("/");
            String y = date_array[0];
            String m = date_array[1];
            String d = date_array[2];
            year = 0;
            month = 0;
            date = 0;
            if (y != null) year = Integer.parseInt(y);
            if (m != null) month = Integer.parseInt(m);
            if (d != null) date = Integer.parseInt(d);
            handler = new Handler();
            // Marks that no date-level reply has been counted yet. parseJson reads -1 as the cue
            // to take mCount from the first reply's hour folders.
            mCount = -1;
            mPosition = 0;
            downloadStatus = NOT_DOWNLOAD;
            mCommands = new ArrayList<>();
            downloadCbxShow = false;
            downloadingFileName = "";
            activityResult = false;
            busyDialog = new BltcBusyDialog(this);
            // Cancelling the busy dialog while a listing loads asks whether to leave the screen,
            // instead of just hiding the spinner.
            busyDialog.setOnCancelListener(dialog -> showExitConfig());
            // Kept as a field so getPhoto can schedule it as a timeout and ebee_notifyGetSnapshot
            // can remove it once a thumbnail arrives.
            busyDismiss = () -> busyDialog.dismiss();
            dialogMessage = new BltcDialogMessage(this);
            dialogConfirm = new BltcDialogConfirm(this);
            mRecLists = new ArrayList<>();
            mHours = new ArrayList<>();
            initData();
            initView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the busy mask is visible a download is running, so Back opens the cancel
        // confirmation instead of leaving. If no file has reported its start yet, the first
        // selected name, checking full-time before event, is shown in the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && busyMaskLayout.getVisibility() == View.VISIBLE) {
            if (downloadingFileName.equals("")) {
                if (mFull.getSelected().size() > 0)
                    downloadingFileName = mFull.getSelected().get(0);
                else if (mEvent.getSelected().size() > 0)
                    downloadingFileName = mEvent.getSelected().get(0);

            }
            showConfigDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStop() {
        // Stopping the activity releases the wake lock, stops progress updates and cancels every
        // PRDownloader download, then resets the lists and the button. A download does not carry
        // on while the screen is stopped.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        if (showDownloadingProgress != null)
            handler.removeCallbacks(showDownloadingProgress);
        PRDownloader.cancelAll();
        runOnUiThread(() -> {
            downloadCbxShow = false;
            busyMaskLayout.setVisibility(View.INVISIBLE);
            if (mFull != null)
                mFull.setDownloadComplete();
            if (mEvent != null)
                mEvent.setDownloadComplete();
            setDownloadComplete();
        });
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The gateway's user name becomes the user part of the download URL and of the digest hash
        // in dowonloadFile.
        if (eBEE_gateway != null)
            mDeviceModel = eBEE_gateway.getUserName();
        // The flag is read in onStart and used in onResume. When it is true, or the socket is
        // absent, loading waits for ebee_open_port.
        backstage = eBEEApplication.isBackstage;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!backstage) {
            if (eBEE_gateway != null)
                if (eBEE_gateway.socketConnect != null) resume();
        }
    }

    @Override
    protected void ebee_open_port(P2P_Port p2p_port) {
        super.ebee_open_port(p2p_port);
        // Only the port of the gateway shown here triggers a reload; ports opening for other
        // devices are ignored.
        if (p2p_port.did.equals(eBEE_gateway.mDID)) resume();
    }

    private void resume() {
        if (getIntent().getStringExtra("CALLER_NAME") != null) {
            // The date picker callback leaves download mode, then formats the picked date. The
            // month arrives 0-based and is incremented, and month and day are zero-padded to match
            // mDate. For example, month1 2 and dayOfMonth 5 give year1/03/05.
            dialogDatePicker = new BltcDialogDatePicker(this, (view, year1, month1, dayOfMonth) -> {
                downloadCbxShow = false;
                mFull.setDownload(downloadCbxShow);
                mFull.setDownloadComplete();
                mEvent.setDownload(downloadCbxShow);
                mEvent.setDownloadComplete();
                setDownloadComplete();
                month1++;
                mDate = year1 + "/" + (month1 < 10 ? "0" + month1 : String.valueOf(month1)) + "/" + (dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth));
                mUrl = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/storage.cgi";
                runOnUiThread(() -> {
                    mEvent.setHeader(mDate);
                    mFull.setHeader(mDate);
                    if (!isFinishing())
                        busyDialog.show();
                });
                // Only the current tab is loaded for the new date. If mRecLists already has
                // entries for that date and type, and the date is not today, the cached entries
                // are shown. Today's listing is always requested again.
                if (mType == 0) {
                    int position = getDatePosition(mDate, "schedule");
                    if (position != -1) {
                        if (mDate.equals(mToday)) {
                            mCount = -1;
                            mPosition = 0;
                            mHours.clear();
                            // The walk counters are reset before a new date-level request, so
                            // parseJson counts the hour folders of this reply afresh.
                            mCommand = "{\"command\":\"listFile\",\"data\":\"/schedule/" + mDate + "\"}";
                            addCommand(mCommand);
                            eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
                        } else {
                            showFullList("schedule");
                        }
                    } else {
                        mCount = -1;
                        mPosition = 0;
                        mHours.clear();
                        mCommand = "{\"command\":\"listFile\",\"data\":\"/schedule/" + mDate + "\"}";
                        addCommand(mCommand);
                        eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
                    }
                } else if (mType == 1) {
                    int position = getDatePosition(mDate, "md");
                    if (position != -1) {
                        if (mDate.equals(mToday)) {
                            mCount = -1;
                            mPosition = 0;
                            mHours.clear();
                            mCommand = "{\"command\":\"listFile\",\"data\":\"/md/" + mDate + "\"}";
                            addCommand(mCommand);
                            eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
                        } else {
                            showFullList("md");
                        }
                    } else {
                        mCount = -1;
                        mPosition = 0;
                        mHours.clear();
                        mCommand = "{\"command\":\"listFile\",\"data\":\"/md/" + mDate + "\"}";
                        addCommand(mCommand);
                        eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
                    }
                }
            }, year, month - 1, date);
            // The selected-position lists are recreated on every resume, so selections made before
            // the activity paused are dropped here.
            mFullSelectedPosition = new ArrayList<>();
            mEventSelectedPosition = new ArrayList<>();
            if (!activityResult) {
                // A finished walk starts over; one still running (resume also runs when the port
                // opens) keeps its state.
                if (mPosition == mCount) {
                    mCount = -1;
                    mPosition = 0;
                    mHours.clear();
                }
                mUrl = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/storage.cgi";
                // The first load always lists the full-time folder, whatever tab is shown. The
                // event listing is loaded when its tab is selected.
                mCommand = "{\"command\":\"listFile\",\"data\":\"/schedule/" + mDate + "\"}";
                addCommand(mCommand);
                eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
                if (!isFinishing())
                    runOnUiThread(() -> busyDialog.show());
            } else activityResult = false;
            dialogDatePicker.setTitle("");
        }
    }

    @Override
    protected void ebee_notifyChange(String mDevice, int result, String data) {
        super.ebee_notifyChange(mDevice, result, data);
        if (mDevice.equals(eBEE_gateway.mDID)) {
            // Result 3 is treated as a listFile reply and parsed only while a command is pending,
            // since parseJson reads the first queued command. Result 6 only shows a failure toast.
            if (result == 3) {
                if (mCommands != null && mCommands.size() > 0)
                    parseJson(data);
            } else if (result == 6)
                runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(this, getString(R.string.ebee_alert_web_api_command_failed)));
        }
    }

    @Override
    protected void ebee_notifyGetSnapshot(String fileName, Bitmap bitmap) {
        // Only .mp4 names are clip thumbnails. Receiving one cancels the 60-second busy timeout
        // set in getPhoto. The bitmap is cached as a .jpg under the clip's name, which
        // showFullList checks to set mView. When vCount reaches zero the busy dialog closes.
        if (fileName.contains(".mp4")) {
            handler.removeCallbacks(busyDismiss);
            new ExternalStorage().startCacheWrite(bitmap, getCacheDir().getPath(), fileName.replace(".mp4", ".jpg"));
            vCount--;
            if (mType == 0)
                runOnUiThread(() -> mFull.setmIconViews(fileName));
            else
                runOnUiThread(() -> mEvent.setmIconViews(fileName));
            if (vCount == 0)
                runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    @Override
    protected void onDestroy() {
        // Resets the lists and download state only when onCreate ran its full setup, which is the
        // same CALLER_NAME condition.
        if (getIntent().getStringExtra("CALLER_NAME") != null) {
            if (mFull != null)
                mFull.setDownloadComplete();
            if (mEvent != null)
                mEvent.setDownloadComplete();
            setDownloadComplete();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.layout_button:
                startDownload();
                break;
        }
    }

    /**
     * Moves the download button through its states. The button label also acts as state:
     * START_DOWNLOAD shows the "start" label only after isSelected reports at least one pick, and
     * pressing it then opens the reminder dialog. With the "cancel" label it returns to
     * NOT_DOWNLOAD.
     */
    private void startDownload() {
        switch (downloadStatus) {
            case NOT_DOWNLOAD:
                downloadCbxShow = true;
                downloadStatus = START_DOWNLOAD;
                mFullSelectedPosition.clear();
                mEventSelectedPosition.clear();
                // The selection count starts at zero, so the label stays "cancel" until a row is
                // ticked.
                count = 0;
                runOnUiThread(() -> {
                    mEvent.setDownload(downloadCbxShow);
                    mFull.setDownload(downloadCbxShow);
                    imgDownload.setVisibility(View.INVISIBLE);
                    downloadTxv.setText(getString(R.string.gateway_rec_list_cancel_download));
                });
                break;
            case START_DOWNLOAD:
                String data = downloadTxv.getText().toString();
                if (data.equals(getString(R.string.gateway_rec_list_start_download)))
                    runOnUiThread(() -> showMessageDialog(getString(R.string.gateway_rec_list_reminder_download)));
                else if (data.equals(getString(R.string.gateway_rec_list_cancel_download))) {
                    downloadStatus = NOT_DOWNLOAD;
                    downloadCbxShow = false;
                    runOnUiThread(() -> {
                        downloadTxv.setText(getString(R.string.gateway_rec_list_download_to_phone));
                        imgDownload.setVisibility(View.VISIBLE);
                        mEvent.setDownload(downloadCbxShow);
                        mFull.setDownload(downloadCbxShow);
                    });
                }
                break;
            // During DOWNLOADING, cancel asks for confirmation once a file has reported its start.
            // Before that it cancels all downloads at once and resets.
            case DOWNLOADING:
                data = downloadTxv.getText().toString();
                if (data.equals(getString(R.string.gateway_rec_list_cancel_download))) {
                    if (!downloadingFileName.equals("")) {
                        showConfigDialog();
                    } else {
                        PRDownloader.cancelAll();
                        runOnUiThread(() -> {
                            downloadCbxShow = false;
                            mFull.setDownloadComplete();
                            mEvent.setDownloadComplete();
                            setDownloadComplete();
                        });
                    }
                }
                break;
        }
    }

    /**
     * Returns the button to its idle label and state. It clears each RecList's download id and
     * progress, so stale progress is not shown when a list is rebuilt.
     */
    private void setDownloadComplete() {
        downloadStatus = NOT_DOWNLOAD;
        runOnUiThread(() -> {
            downloadTxv.setText(getString(R.string.gateway_rec_list_download_to_phone));
            imgDownload.setVisibility(View.VISIBLE);
        });
        if (mRecLists != null) {
            for (RecList recList : mRecLists) {
                recList.mDownloadId = -1;
                recList.mProgress = 0;
            }
        }
    }

    /**
     * The message text decides the button's action. The download reminder moves to DOWNLOADING and
     * starts the chains, and any other message, such as the finish notice, resets download mode.
     */
    private void showMessageDialog(final String msg) {
        dialogMessage.setTitle(getString(R.string.ebee_reminder_title));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setMessage(msg);
        dialogMessage.setOnButtonClickListener(v -> {
            if (msg.equals(getString(R.string.gateway_rec_list_reminder_download))) {
                downloadStatus = DOWNLOADING;
                showMsgDownloadPositive();
            } else
                showMsgDownloadFinishPositive();
            runOnUiThread(() -> dialogMessage.dismiss());
        });
        if (!isFinishing())
            runOnUiThread(() -> {
                dialogMessage.show();
            });
    }

    /**
     * Shows the touch mask and holds a screen-dim wake lock while files download. count ends as
     * the number of selected full-time files plus selected event files. A chain starts for each
     * tab that has a selection, so with picks in both tabs the two chains run at the same time and
     * share downloadingFileName and showDownloadingProgress.
     */
    private void showMsgDownloadPositive() {
        runOnUiThread(() -> busyMaskLayout.setVisibility(View.VISIBLE));
        downloadingFileName = "";
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getString(R.string.app_name));
        mWakeLock.acquire();
        count = 0;
        for (int i = 0; i < mFull.getSelected().size(); i++)
            count++;
        if (mFull.getSelected().size() > 0)
            dowonloadFile(mFull.getSelected(), "schedule", 0);
        for (int i = 0; i < mEvent.getSelected().size(); i++)
            count++;
        if (mEvent.getSelected().size() > 0)
            dowonloadFile(mEvent.getSelected(), "md", 0);
    }

    /**
     * Final reset after the finish notice or the last error dialog: releases the wake lock, hides
     * the mask, and clears checkboxes and download state.
     */
    private void showMsgDownloadFinishPositive() {
        runOnUiThread(() -> {
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
            busyMaskLayout.setVisibility(View.INVISIBLE);
            downloadCbxShow = false;
            mFull.setDownloadComplete();
            mEvent.setDownloadComplete();
            setDownloadComplete();
        });
    }

    /**
     * An error does not stop the chain. Pressing the dialog button downloads the next file, or
     * after the last index releases the wake lock and resets. For example, an error at index 1 of
     * 3 continues with index 2.
     */
    private void showMessageDialogDownloadError(final String msg, ArrayList<String> selectedFile, String type, int index) {
        runOnUiThread(() -> {
            dialogMessage.setTitle(getString(R.string.ebee_reminder_title));
            dialogMessage.setButtonName(getString(R.string.button_i_know));
            dialogMessage.setMessage(msg);
            dialogMessage.setOnButtonClickListener(v -> {
                // The wake lock is released only when the failed file was the last in its list.
                if (index + 1 >= selectedFile.size() && mWakeLock != null && mWakeLock.isHeld())
                    mWakeLock.release();
                if (selectedFile.size() > 0)
                    if (index + 1 < selectedFile.size())
                        dowonloadFile(selectedFile, type, index + 1);
                    else {
                        downloadStatus = NOT_DOWNLOAD;
                        showMsgDownloadFinishPositive();
                    }
                runOnUiThread(() -> dialogMessage.dismiss());
            });
            if (!isFinishing()) {
                dialogMessage.show();
            }
        });
    }

    /**
     * Confirms cancelling a running download and names downloadingFileName in the message.
     * Confirming releases the wake lock, removes the pending progress task, cancels every download
     * and resets the screen; the negative button only closes the dialog.
     */
    private void showConfigDialog() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(String.format(getString(R.string.gateway_rec_list_alert_downloading_cancel), downloadingFileName));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {

            @Override
            public void onPositiveButtonClick(View view) {
                if (mWakeLock != null && mWakeLock.isHeld())
                    mWakeLock.release();
                handler.removeCallbacks(showDownloadingProgress);
                PRDownloader.cancelAll();
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                    downloadCbxShow = false;
                    busyMaskLayout.setVisibility(View.INVISIBLE);
                    mFull.setDownloadComplete();
                    mEvent.setDownloadComplete();
                    setDownloadComplete();
                });
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing())
            runOnUiThread(() -> dialogConfirm.show());
    }

    /**
     * Reached by cancelling the busy dialog while a listing loads. Confirming closes both dialogs
     * and finishes the activity.
     */
    private void showExitConfig() {
        dialogConfirm.setTitle(getString(R.string.ebee_reminder_title));
        dialogConfirm.setMessage(getString(R.string.gateway_rec_list_alert_file_loading));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {

            @Override
            public void onPositiveButtonClick(View view) {
                runOnUiThread(() -> {
                    if(busyDialog.isShowing())
                        busyDialog.dismiss();
                    dialogConfirm.dismiss();
                    finish();
                });
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing())
            runOnUiThread(() -> dialogConfirm.show());
    }

    /**
     * Downloads selectedFile[index], and its completion starts index + 1, so the files of one list
     * go one after another. Selected names have no extension, and getPositionByName adds ".mp4" to
     * find the RecList. A name with no match is skipped in the same way as a finished file.
     */
    private void dowonloadFile(final ArrayList<String> selectedFile, final String type, final int index) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "download fileName: " + selectedFile.get(index));
        final int i = getPositionByName(selectedFile.get(index));
        if (i != -1) {
            // The user name and an MD5 of "user:media:password" go into the URL's user-info part.
            // The path follows the gateway layout /sdcard/type/yyyy/MM/dd/hour/file, built from
            // the RecList date and hour taken from the listing.
            String authorization = WebAPIDigest.md5(mDeviceModel + ":media:" + eBEE_gateway.mPassword);
            String url = "http://" + mDeviceModel + ":" + authorization + "@" + eBEE_gateway.mP2PServer + eBEE_gateway.mDownloadPort + "/sdcard/" + type + "/" + mRecLists.get(i).mDate + "/" + mRecLists.get(i).mHour + "/" + mRecLists.get(i).mFileName;
            String storage = new ExternalStorage().getExternalStoragePublicDir(getString(R.string.app_name)).getPath();
            mRecLists.get(i).mAuthorization = mDeviceModel + ":" + authorization;
            mRecLists.get(i).download(this, url, storage, eBEE_gateway.mName, new OnFileDownloadListener() {
                @Override
                public void onStartOrResume(String fileName) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "onStartOrResume " + fileName);
                    // Remembers the file for the cancel dialog. currentPosition is a one-element
                    // array so the UI-thread lambda can store the scrolled-to row, which the
                    // progress task later reads.
                    downloadingFileName = fileName;
                    int[] currentPosition = new int[1];
                    runOnUiThread(() -> {
                        downloadTxv.setText(getString(R.string.gateway_rec_list_cancel_download));
                        if (type.equals("schedule"))
                            currentPosition[0] = mFull.setListSmoothScrollToPosition(fileName);
                        else if (type.equals("md")) {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "mEventSelectedPosition: " + mEventSelectedPosition.get(index));
                            currentPosition[0] = mEvent.setListSmoothScrollToPosition(fileName);
                        }
                    });
                    // A new progress task replaces the previous one for each file. It reads
                    // downloadProgress when it runs, so each post shows the latest value reported.
                    showDownloadingProgress = () -> {
                        if (type.equals("schedule")) {
                            if (mFullSelectedPosition.size() > 0) {
                                mFull.setDownloadProgress(currentPosition[0], downloadProgress);
                            }
                        } else if (type.equals("md")) {
                            if (mEventSelectedPosition.size() > 0) {
                                mEvent.setDownloadProgress(currentPosition[0], downloadProgress);
                            }
                        }
                    };
                }

                @Override
                public void onProgress(int progress) {
                    // Keeps the latest percentage and posts the current progress task to the main
                    // thread to draw it.
                    downloadProgress = progress;
                    handler.post(showDownloadingProgress);
                }

                @Override
                public void onComplete(String filePath) {
                    final ArrayList<String> paths = new ArrayList<>();
                    paths.add(filePath);
                    String[] array = paths.toArray(new String[paths.size()]);
                    // Asks the media scanner to index the saved file so other apps can see it; the
                    // scan callback does nothing.
                    MediaScannerConnection.scanFile(BltcGatewayRecListActivity.this, array, null, (path, uri) -> {

                    });
                    // After the last index the state returns to NOT_DOWNLOAD and the finish notice
                    // is shown; its button then clears the mask and checkboxes.
                    if (selectedFile.size() > 0) {
                        if (index + 1 < selectedFile.size())
                            dowonloadFile(selectedFile, type, index + 1);
                        else {
                            downloadStatus = NOT_DOWNLOAD;
                            runOnUiThread(() -> showMessageDialog(getString(R.string.gateway_rec_list_download_finish)));
                        }
                    }
                }

                @Override
                public void onPause(String fileName) {
                }

                @Override
                public void onCancel(String fileName) {
                }

                // The error dialog, not this callback, decides whether the chain goes on.
                @Override
                public void onError(String msg) {
                    runOnUiThread(() -> {
                        showMessageDialogDownloadError(String.format(getString(R.string.gateway_rec_list_alert_download_error), msg), selectedFile, type, index);
                    });
                }
            });
        } else {
            // A selected name with no matching clip is skipped. The chain moves on, or ends with
            // the finish notice if it was the last.
            if (selectedFile.size() > 0) {
                if (index + 1 < selectedFile.size())
                    dowonloadFile(selectedFile, type, index + 1);
                else {
                    downloadStatus = NOT_DOWNLOAD;
                    runOnUiThread(() -> showMessageDialog(getString(R.string.gateway_rec_list_download_finish)));
                }
            }
        }
    }

    /**
     * Builds the two list pages, full-time first and event second, which fixes their pager
     * positions 0 and 1 to match mType. Both views get matching callbacks that differ only in
     * which selection list and view they touch.
     */
    private void initData() {
        LayoutInflater mLayoutInflater = getLayoutInflater();
        LayoutInflater mInflater = LayoutInflater.from(this);

        pageList = new ArrayList<>();
        mFull = new BltcGatewayRecListView(this);
        mFull.set_OnRecListCallBack(new OnRecListCallBack() {
            @Override
            public void isSelected(String fileName, int position, int count) {
                // Tapping a row toggles its position string. If it is present it is removed,
                // otherwise it is added. For example, tapping row 3 twice adds "3" and then
                // removes it.
                if (mFullSelectedPosition.size() > 0) {
                    boolean isExist = false;
                    for (int i = mFullSelectedPosition.size() - 1; i >= 0; i--) {
                        if (mFullSelectedPosition.get(i).equals(String.valueOf(position))) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        mFullSelectedPosition.add(String.valueOf(position));
                    } else {
                        mFullSelectedPosition.remove(String.valueOf(position));
                    }
                } else
                    mFullSelectedPosition.add(String.valueOf(position));
                // The selected count comes from the view and replaces the field. While in
                // START_DOWNLOAD a count above zero turns the label to "start" and zero turns it
                // back to "cancel", which startDownload reads.
                BltcGatewayRecListActivity.this.count = count;
                if (BltcGatewayRecListActivity.this.count > 0 && downloadStatus == START_DOWNLOAD) {
                    runOnUiThread(() -> {
                        downloadTxv.setText(getString(R.string.gateway_rec_list_start_download));
                        imgDownload.setVisibility(View.INVISIBLE);
                    });
                } else if (BltcGatewayRecListActivity.this.count == 0 && downloadStatus == START_DOWNLOAD) {
                    runOnUiThread(() -> {
                        downloadTxv.setText(getString(R.string.gateway_rec_list_cancel_download));
                        imgDownload.setVisibility(View.INVISIBLE);
                    });
                }
            }

            @Override
            public void isClick(String fileName) {
                startSelectedPlayer(fileName);
            }

            // Opens the picker that resume builds, so this expects resume to have run first.
            @Override
            public void headerBtnClick() {
                if (!isFinishing())
                    runOnUiThread(() -> dialogDatePicker.show());
            }

            // Called with the rows needing thumbnails. vCount is set to needUpdateSize before
            // getPhoto starts, and the map entries are sorted by key in descending order.
            @Override
            public void isScroll(ArrayList<String> matchFileName, HashMap<String, RecList> recHashMap, int size, int needUpdateSize) {
                vCount = needUpdateSize;
                ArrayList<Map.Entry<String, RecList>> mappingList = new ArrayList<>(recHashMap.entrySet());
                Collections.sort(mappingList, (o1, o2) -> o1.getKey().compareTo(o2.getKey()));
                Collections.reverse(mappingList);
                getPhoto(matchFileName, mappingList, 0, needUpdateSize);
            }
        });
        pageList.add(mFull);

        mEvent = new BltcGatewayRecListView(this);
        mEvent.set_OnRecListCallBack(new OnRecListCallBack() {
            @Override
            public void isSelected(String fileName, int position, int count) {
                if (mEventSelectedPosition.size() > 0) {
                    boolean isExist = false;
                    for (int i = mEventSelectedPosition.size() - 1; i >= 0; i--) {
                        if (mEventSelectedPosition.get(i).equals(String.valueOf(position))) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        mEventSelectedPosition.add(String.valueOf(position));
                    } else mEventSelectedPosition.remove(String.valueOf(position));
                } else mEventSelectedPosition.add(String.valueOf(position));
                BltcGatewayRecListActivity.this.count = count;
                if (BltcGatewayRecListActivity.this.count > 0 && downloadStatus == START_DOWNLOAD) {
                    runOnUiThread(() -> {
                        downloadTxv.setText(getString(R.string.gateway_rec_list_start_download));
                        imgDownload.setVisibility(View.INVISIBLE);
                    });
                } else if (BltcGatewayRecListActivity.this.count == 0 && downloadStatus == START_DOWNLOAD) {
                    runOnUiThread(() -> {
                        downloadTxv.setText(getString(R.string.gateway_rec_list_cancel_download));
                        imgDownload.setVisibility(View.INVISIBLE);
                    });
                }
            }

            @Override
            public void isClick(String fileName) {
                startSelectedPlayer(fileName);
            }

            @Override
            public void headerBtnClick() {
                if (!isFinishing())
                    runOnUiThread(() -> dialogDatePicker.show());
            }

            @Override
            public void isScroll(ArrayList<String> matchFileName, HashMap<String, RecList> recHashMap, int size,
                                 int needUpdateSize) {
                vCount = needUpdateSize;
                ArrayList<Map.Entry<String, RecList>> mappingList = new ArrayList<>(recHashMap.entrySet());
                Collections.sort(mappingList, (o1, o2) -> o1.getKey().compareTo(o2.getKey()));
                Collections.reverse(mappingList);
                getPhoto(matchFileName, mappingList, 0, needUpdateSize);
            }
        });
        pageList.add(mEvent);
    }

    /**
     * Fetches the thumbnail for matchFileName[size], where size is the current index and count is
     * the total to handle. An entry with mView 0 has no cached image, so the "_s.jpg" file beside
     * the clip is requested and a 60-second fallback dismissal is scheduled. A cached one just
     * lowers vCount.
     */
    private void getPhoto(final ArrayList<String> matchFileName, final ArrayList<Map.Entry<String, RecList>> mapList, final int size, final int count) {
        int currentView = 0;
        // Every entry is checked and none breaks the loop, so when keys repeat the last matching
        // entry decides currentView.
        for (Map.Entry<String, RecList> entry : mapList) {
            if (entry.getKey().equals(matchFileName.get(size)))
                currentView = entry.getValue().mView;
        }
        if (currentView == 0) {
            String host = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort;
            String url = host + getFilePath(matchFileName.get(size)).replace(".mp4", "_s.jpg");
            eBEE_gateway.webAPIDigest.requestGetRecPhotoCommand(url, matchFileName.get(size), getResources().getInteger(R.integer.retry_connect));
            handler.postDelayed(busyDismiss, 60000);
        } else vCount--;
        // The next index is posted to the handler rather than called directly, so each request
        // runs in its own message-loop turn. For example, count 3 handles indexes 0, 1 and 2.
        handler.post(() -> {
            if (size + 1 < count) {
                getPhoto(matchFileName, mapList, size + 1, count);
            }
        });
        if (vCount == 0)
            runOnUiThread(() -> busyDialog.dismiss());
    }

    /**
     * Restores eBEE_position after returning. RESULT_OK keeps the current list, and a non-OK
     * result for request 0, the home screen opened in onCreate, finishes this screen. Result
     * 999999 also keeps the list and shows the disconnect prompt when the gateway's mP2PConnect is
     * false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        eBEE_position = position;
        if (resultCode == RESULT_OK) {
            activityResult = true;
        } else if (requestCode == 0) {
            finish();
        } else if (resultCode == 999999) {
            activityResult = true;
            if (!BltcHomeActivity.mGatewayItems.get(position).mP2PConnect) {
                super.showDisconnectConfirm();
            }
        }
    }

    /**
     * Opens the player for one clip with the gateway's hardware version, local port and the clip's
     * gateway path. Request code 1 means the result is handled by the list-keeping branches of
     * onActivityResult.
     */
    private void startSelectedPlayer(String fileName) {
        Intent intent = new Intent(this, BltcPlaybackVideoActivity.class);
        intent.putExtra("POSITION", position);
        intent.putExtra("HWVER", eBEE_gateway.mHWVER);
        intent.putExtra("PORT", eBEE_gateway.mLocalPort);
        intent.putExtra("FILEPATH", getFilePath(fileName));
        intent.putExtra("FILENAME", fileName);
        startActivityForResult(intent, 1);
    }

    @SuppressLint("SdCardPath")
    private String getFilePath(String fileName) {
        String path = "";
        for (int i = 0; i < mRecLists.size(); i++) {
            if (mRecLists.get(i).mFileName.equals(fileName)) {
                path = "/sdcard/" + mRecLists.get(i).mType + "/" + mRecLists.get(i).mDate + "/" + mRecLists.get(i).mHour + "/" + mRecLists.get(i).mFileName;
                break;
            }
        }
        return path;
    }

    /**
     * When called from onCreate on the main thread, runOnUiThread runs at once, so mTabLayout and
     * mViewPager already exist when initListener uses them.
     */
    private void initView() {
        runOnUiThread(() -> {
            mTabLayout = findViewById(R.id.layout_tab);
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.gateway_event_setting_full_time_video)));
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.gateway_event_setting_event_video)));
            mViewPager = findViewById(R.id.pager);
            SamplePagerAdapter sampleAdapter = new SamplePagerAdapter();
            mViewPager.setAdapter(sampleAdapter);
        });
        initListener();
    }

    private void initListener() {
        // Selecting a tab leaves download mode and removes any posted list task, so a list built
        // for the previous tab is not drawn into the new one. It then shows cached entries for
        // mDate, or requests the listing again when none exist or the tab was marked interrupted.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
                mType = tab.getPosition();
                int position;
                downloadCbxShow = false;
                mFull.setDownload(downloadCbxShow);
                mFull.setDownloadComplete();
                mEvent.setDownload(downloadCbxShow);
                mEvent.setDownloadComplete();
                setDownloadComplete();
                if (showListRunnable != null)
                    handler.removeCallbacks(showListRunnable);
                if (mType == 0) {
                    position = getDatePosition(mDate, "schedule");
                    if (!isFinishing())
                        runOnUiThread(() -> {
                            if (!busyDialog.isShowing())
                                busyDialog.show();
                        });
                    if (position != -1) {
                        if (interruptFull) {
                            interruptFull = false;
                            mCount = -1;
                            mPosition = 0;
                            mHours.clear();
                            mCommand = "{\"command\":\"listFile\",\"data\":\"/schedule/" + mDate + "\"}";
                            addCommand(mCommand);
                            eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
                        } else {
                            showFullList("schedule");
                        }
                    } else {
                        mCount = -1;
                        mPosition = 0;
                        mHours.clear();
                        mCommand = "{\"command\":\"listFile\",\"data\":\"/schedule/" + mDate + "\"}";
                        addCommand(mCommand);
                        eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
                    }
                } else if (mType == 1) {
                    position = getDatePosition(mDate, "md");
                    // For the event tab the busy dialog is closed first and, when a request is
                    // needed, shown again after 200 ms.
                    runOnUiThread(() -> busyDialog.dismiss());
                    if (position != -1) {
                        if (interruptEvent) {
                            interruptEvent = false;
                            mCount = -1;
                            mPosition = 0;
                            mHours.clear();
                            mCommand = "{\"command\":\"listFile\",\"data\":\"/md/" + mDate + "\"}";
                            addCommand(mCommand);
                            eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
                        } else {
                            showFullList("md");
                        }
                    } else {
                        if (!isFinishing())
                            if (!busyDialog.isShowing())
                                handler.postDelayed(() -> runOnUiThread(() -> busyDialog.show()), 200);
                        mCount = -1;
                        mPosition = 0;
                        mHours.clear();
                        mCommand = "{\"command\":\"listFile\",\"data\":\"/md/" + mDate + "\"}";
                        addCommand(mCommand);
                        eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Keeps the tab indicator in step when the pager is swiped; the tab listener then loads
        // that tab's list.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
    }

    /**
     * Serves the two fixed list views built in initData. Each time a page is added, the date
     * headers of both views are set to mDate on the next loop turn.
     */
    private class SamplePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageList.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(pageList.get(position));
            handler.post(() -> {
                mFull.setHeader(mDate);
                mEvent.setHeader(mDate);
            });
            return pageList.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return object == view;
        }
    }

    /**
     * Pairs the reply with mCommands[0] and removes it, so replies are expected in send order. The
     * caller has already checked that the queue is not empty. The command's data path is split on
     * "/". For example, "/md/yyyy/MM/dd/HH" gives "", "md", yyyy, MM, dd, HH, so the type is
     * element 1, the date elements 2 to 4, and the hour element 5.
     */
    private void parseJson(String body) {
        try {
            JSONObject object = new JSONObject(body);
            String status = object.getString("status");
            command_lock.lock();
            JSONObject command = new JSONObject(mCommands.get(0));
            command_lock.unlock();
            String[] commands = command.getString("data").split("/");
            removeCommand(mCommands.get(0));
            if (status.equals("succeed")) {
                JSONArray fileList = object.getJSONArray("data");
                for (int i = 0; i < fileList.length(); i++) {
                    JSONObject file = fileList.getJSONObject(i);
                    // Directory entries are hour folders to walk later. File entries become
                    // RecLists, and names already present anywhere in mRecLists are not added
                    // again.
                    if (file.getString("type").equals("directory")) {
                        mHours.add(file.getString("name"));
                    } else if (file.getString("type").equals("file")) {
                        RecList recList = new RecList();
                        recList.mType = commands[1];
                        recList.mDate = commands[2] + "/" + commands[3] + "/" + commands[4];
                        // A date-level command has no hour element, so the index error is caught
                        // and mHour stays unset for files found at that level.
                        try {
                            recList.mHour = commands[5];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        recList.mFileName = file.getString("name");
                        if (recList.mFileName.contains(".mp4"))
                            recList.mExtension = "mp4";
                        else recList.mExtension = "jpg";
                        if (!isExistRecList(recList))
                            mRecLists.add(recList);
                    }
                }
                // mCount is fixed by the first reply after a reset, the date-level one. Later hour
                // replies can add to mHours without changing it.
                if (mCount == -1) mCount = mHours.size();
                // Walks the hours one reply at a time. With three hour folders, the date reply
                // sets mCount 3 and requests hour 0. Each hour reply then requests the next, and
                // the reply for hour 2 finds mPosition equal to 3 and shows the list. With no
                // folders the date reply shows the list at once.
                handler.post(() -> {
                    if (mPosition < mCount) {
                        // only keep walking the hour folders while the listed type matches the current tab
                        if (mType == 0 ? commands[1].equals("schedule") : commands[1].equals("md")) {
                            requestCommand(mPosition++, commands[1]);
                        } else if (commands[1].equals("schedule")) {
                            interruptFull = true;
                        } else {
                            interruptEvent = true;
                        }
                    } else if (mPosition == mCount) {
                        // The finished listing is shown only if it matches the current tab.
                        // Otherwise the other tab is marked interrupted so that its next selection
                        // requests the listing again.
                        if ((mType == 0 && commands[1].equals("schedule")) || (mType == 1 && commands[1].equals("md"))) {
                            showFullList(commands[1]);
                        } else if (mType == 0 && commands[1].equals("md")) {
                            interruptEvent = true;
                        } else if (mType == 1 && commands[1].equals("schedule")) {
                            interruptFull = true;
                        }
                    }
                });
            } else if (status.equals("failed")) {
                // On a failed listing the current tab still shows whatever is cached for its type
                // and date. A listing for the other tab marks that tab for a fresh request.
                runOnUiThread(() -> {
                    if ((mType == 0 && commands[1].equals("schedule")) || (mType == 1 && commands[1].equals("md"))) {
                        showFullList(commands[1]);
                    } else if (mType == 0 && commands[1].equals("md")) {
                        interruptEvent = true;
                    } else if (mType == 1 && commands[1].equals("schedule")) {
                        interruptFull = true;
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the hour-level listFile command for mHours[id] under mDate and queues it before
     * sending, so parseJson can pair the reply.
     */
    private void requestCommand(int id, String type) {
        if (type.equals("schedule")) {
            mCommand = "{\"command\":\"listFile\",\"data\":\"/schedule/" + mDate + "/" + mHours.get(id) + "\"}";
        } else if (type.equals("md")) {
            mCommand = "{\"command\":\"listFile\",\"data\":\"/md/" + mDate + "/" + mHours.get(id) + "\"}";
        }
        addCommand(mCommand);
        eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * Returns the index of the first cached entry for this date and type, or -1. Callers only test
     * for -1 to decide between showing cached entries and requesting them.
     */
    private int getDatePosition(String mDate, String type) {
        for (int i = 0; i < mRecLists.size(); i++) {
            if (mRecLists.get(i).mDate.equals(mDate) && mRecLists.get(i).mType.equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the clip list on the main-thread handler and keeps the task so a tab switch can
     * cancel it. Only .mp4 entries of the given type and mDate are listed. Names are read as
     * date_time: the part before "_" is compared with today without slashes, and the part after it
     * is parsed as an HHmmss-style number.
     */
    private void showFullList(String type) {
        showListRunnable = () -> {
            runOnUiThread(() -> busyDialog.dismiss());
            mNames = new ArrayList<>();
            final ArrayList<RecList> recLists = new ArrayList<>();
            // The current time is read as an int, for example "143210" gives 143210, for the
            // five-minute comparison below.
            final int currentTime = Integer.parseInt(String.valueOf(DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime())).split("_")[1]);
            ExternalStorage file = new ExternalStorage();
            for (RecList rec : mRecLists) {
                if (rec.mType.equals(type))
                    if (rec.mDate.equals(mDate)) {
                        if (rec.mExtension.equals("mp4")) {
                            int recordTime = Integer.parseInt(rec.mFileName.substring(0, rec.mFileName.lastIndexOf(".")).split("_")[1]);
                            String date = mToday.replace("/", "");
                            // Clips from a day other than today are always listed. mView becomes 1
                            // when a cached thumbnail exists, so getPhoto skips requesting it.
                            if (!rec.mFileName.substring(0, rec.mFileName.lastIndexOf(".")).split("_")[0].equals(date)) {
                                mNames.add(rec.mFileName);
                                if (file.checkCacheFileExist(getCacheDir().getPath(), rec.mFileName.replace(".mp4", ".jpg")))
                                    rec.mView = 1;
                                else rec.mView = 0;
                                recLists.add(rec);
                            } else {
                                // When the gateway reports "REC_STOP", all of today's clips are
                                // listed.
                                if (eBEE_gateway.mRecordStatus.equals("REC_STOP")) {
                                    mNames.add(rec.mFileName);
                                    if (file.checkCacheFileExist(getCacheDir().getPath(), rec.mFileName.replace(".mp4", ".jpg")))
                                        rec.mView = 1;
                                    else rec.mView = 0;
                                    recLists.add(rec);
                                } else {
                                    // While recording, today's clips from the last five minutes
                                    // are hidden. At 143210 the cutoff is 142710, so a clip at
                                    // 142800 is left out.
                                    if (toSeconds(recordTime) < (toSeconds(currentTime) - 300)) {
                                        mNames.add(rec.mFileName);
                                        if (file.checkCacheFileExist(getCacheDir().getPath(), rec.mFileName.replace(".mp4", ".jpg")))
                                            rec.mView = 1;
                                        else rec.mView = 0;
                                        recLists.add(rec);
                                    }
                                }
                            }
                        }
                    }
            }
            // The list is reversed relative to mRecLists order before it is handed to the view.
            // downloadCbxShow is applied again so checkboxes persist after a rebuild.
            Collections.reverse(recLists);
            if (type.equals("schedule")) {
                runOnUiThread(() -> {
                    mFull.setRecList(this, recLists);
                    mFull.setDownload(downloadCbxShow);
                });
            } else if (type.equals("md")) {
                runOnUiThread(() -> {
                    mEvent.setRecList(this, recLists);
                    mEvent.setDownload(downloadCbxShow);
                });
            }
        };
        handler.post(showListRunnable);
    }

    /**
     * Selected names carry no extension, so ".mp4" is added before comparing. The first match is
     * returned, or -1 when there is none.
     */
    private int getPositionByName(String fileName) {
        for (int i = 0; i < mRecLists.size(); i++) {
            if (mRecLists.get(i).mFileName.equals(fileName + ".mp4")) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "i: " + i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Converts an HHmmss-style number to seconds of the day. For example, 93015 gives 9*3600 +
     * 30*60 + 15 = 34215.
     */
    private static int toSeconds(int hhmmss) {
        return hhmmss / 10000 * 3600 + hhmmss / 100 % 100 * 60 + hhmmss % 100;
    }

    /**
     * Duplicates are judged by file name alone, not by type or date.
     */
    private boolean isExistRecList(RecList rec) {
        for (int i = 0; i < mRecLists.size(); i++)
            if (mRecLists.get(i).mFileName.equals(rec.mFileName))
                return true;
        return false;
    }

    /**
     * Commands are queued under the shared lock before sending, so the reply handler sees them in
     * send order.
     */
    private void addCommand(String command) {
        command_lock.lock();
        mCommands.add(command);
        command_lock.unlock();
    }

    /**
     * Removes the first equal string only, so a command sent twice stays queued once for its
     * second reply.
     */
    private void removeCommand(String command) {
        command_lock.lock();
        mCommands.remove(command);
        command_lock.unlock();
    }
}
