/*
 * Drives a live camera-view screen for one gateway: it plays the gateway's RTSP stream through the
 * BltcFisheyeFragment singleton and offers light, microphone, snapshot, recording, sound, IR and
 * view-mode controls. onCreate builds the views, measures the video area and sets up the popup
 * menus. onStart wires the file-save callbacks. onResume starts a 500 ms timer and calls resume(),
 * which requests node state and device time and hands the stream URL to the fragment. P2P
 * callbacks from the base activity stop or restart playback. timerRun polls the player state and
 * restarts the stream unless the static destroy or disconnect flags block it. Web API replies come
 * back through ebee_notifyChange and are routed by the sendViewDirect, irClick and timeInfo flags,
 * which mark the request that is waiting.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenribex.sdk.FisheyeSDK;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import me.kareluo.ui.PopupMenuView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEFragmentActivity;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.Fragment.BltcFisheyeFragment;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.View.BltcVideoRenderer;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

import static tw.com.ralmefen.bncblegateway.model.ShowMessenge.DbgLog;

/**
 * One onClick and one onTouch handle both the portrait and the landscape copies of each button,
 * switching on the view id. Many flags are static, so they keep their values from one instance to
 * the next; initialView resets most of them.
 */
public class BltcGatewayViewActivity extends Bltc_eBEEFragmentActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Request code passed to startActivityForResult by startGatewaySetting and matched again in
     * onActivityResult.
     */
    public static int GATEWAY_VIEW = 1234;
    private String stream_url;
    private Context mContext;
    private TextView gatewayName, gatewayNameLand;
    private TextView timeTxv, timeTxvLand, mediaTxv;
    private ImageView imgBackLand, imgLight, imgLightLand, imgMic, imgMicLand, imgSound, imgSoundLand, imgCamera, imgCameraLand, imgVideo, imgVideoLand, imgScreenOrientation, imgIR, imgViewMode;
    private ImageView imgTalk, imgTalkLand;
    private ImageView imgLightPower;
    public LinearLayout layoutButton, subLayout, layoutButtonLand;
    private RelativeLayout layoutFloatView, layoutLabel;
    /**
     * True when the next tap on the light button should open the floating brightness panel. It
     * goes back to true whenever the panel is closed by a tap elsewhere.
     */
    private boolean lightSetting = true;
    /**
     * Both handlers are created during construction on the main thread, so every runnable posted
     * to them runs on the UI thread. mHandler carries the busy-dialog timeout, volume updates and
     * stream restarts. handler carries the P2P delays, the mic stop, the record timer and the
     * slider-release timers.
     */
    private Handler mHandler = new Handler();
    public Handler handler = new Handler();
    private GatewayItem gatewayItem;
    /**
     * micdown stays true from the first mic press until the delayed stop runnable ends the talk
     * session. showFloatView mirrors whether the light panel is shown; the notify callbacks use it
     * to refresh the panel only while it is open.
     */
    private boolean micpress, micdown, showFloatView;
    /**
     * Light power as 1 for on and 0 for off. It is read from the gateway item or from node 0 and
     * flipped locally by the power button.
     */
    private int power;
    private int irStatus;
    private BrightnessAndColorTemperature brightnessAndColorTemperature;
    private BrightnessAndColorTemperature.OnChangedListener onChangedListener;
    private BrightnessAndColorTemperature.OnTouchEventListener touchEventListener;
    /**
     * irClick, timeInfo and sendViewDirect each mark a pending web API request. A reply of cmd 3
     * or 6 clears the first one that is set, checked in the order sendViewDirect, irClick,
     * timeInfo, so only one request of each kind can be in flight.
     */
    private boolean brightnessPress, colorTemperaturePress, disconnect, backstage, irClick, timeInfo, sendViewDirect;
    /**
     * orientationChange is true when the next configuration change may be handled. It is false
     * during the 3.5 s lock that onConfigurationChanged applies after a rotation. activityResult
     * makes the next onResume skip resume() once.
     */
    private static boolean orientationChange, run_disconnect, video_click, goSetting, activityResult;
    private int meshId;
    private int currentBrightness, currentCt;
    /**
     * Static sound switch. timerRun pushes volume 100 or 0 to the player on every tick, so a new
     * player picks up the current choice.
     */
    private static boolean voice;
    /**
     * True while a snapshot is pending. It blocks a second snapshot, and the storage callbacks
     * clear it once the file has been saved or has failed.
     */
    private static boolean camera = false;
    /**
     * record mirrors nothing on screen. video_click and record_succeed carry the recording state:
     * record_succeed turns true only after 5 s of recording.
     */
    private static boolean record = false;
    private static boolean record_succeed = false;
    private Runnable recordRunnable, orientationRunnable, pressBrRunnable, pressCtRunnable;
    /**
     * Orientation codes passed to the fragment's orientationChange and setMedia calls and kept in
     * the orientation field.
     */
    public static final byte LANDSCAPE = 0;
    public static final byte PORTRAIT = 1;
    /**
     * The same values that setIRChange and setIRStatus use as plain literals, and that setIRStatus
     * cycles through as 0 → 1 → 2 → 0.
     */
    private final int IR_AUTO = 0;
    private final int IR_DAY = 2;
    private final int IR_LIGHT = 1;
    private byte orientation;
    /**
     * landWidth and landHeight always hold the display size in its landscape shape.
     * viewOrientation swaps the axes when the device is in portrait.
     */
    private int landHeight, landWidth, currentOrientation;
    private View fragment;
    private BltcFisheyeFragment.GLErrorListener glErrorListener;
    private String timeZone;
    private BltcDialogConfirm dialogConfirm;
    private BltcBusyDialog busyDialog;
    private BltcDialogMessage recordDialogMessage;
    /**
     * While true, busyDialogShow does nothing. initialView and ebee_p2p_resume clear it.
     */
    private static boolean disconnectDialogShow;
    private static byte[] mVoiceNotification = null;
    /**
     * busyCount works as a 0/1 latch for the single busy dialog. dialogmsgCnt is only reset here,
     * but any nonzero value would also block busyDialogShow.
     */
    private static int busyCount, dialogmsgCnt;
    /**
     * Static, so a flag set by one instance's onPause is still seen by timerRun until onResume,
     * onActivityResult or initialView clears it.
     */
    private static boolean destroy;
    private ExternalStorage externalStorage;
    /**
     * deviceTime is the gateway clock in seconds from the time.cgi reply. msTime counts
     * milliseconds since then; timerRun adds 500 per tick and parseTimeInfo resets it to 0.
     */
    private long msTime;
    private long deviceTime;
    /**
     * Carries only timerRun. Callers remove timerRun before posting it, so at most one 500 ms
     * chain runs.
     */
    private Handler handlerTimer;
    /**
     * Size of the video area in portrait shape: the screen width, and the screen height minus the
     * button bar, label bar and status bar. See viewOrientation.
     */
    private int width, height;
    private String mediaStatus;
    private PopupMenuView mViewModeMenu, mScreenOrientationMenu;
    private String HWVER;

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be inflated before initialView looks up views.
        // viewOrientation reads layoutButton and layoutLabel, which initialView assigns. The
        // dialogs need mContext, which initialView also sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_view);
        initialView();
        viewOrientation();
        // PopupMenuView inflates the view-mode menu through MenuBuilder, which is a restricted
        // support API; that is the reason for the RestrictedApi suppression on onCreate.
        mViewModeMenu = new PopupMenuView(this, R.menu.view_mode_menu, new MenuBuilder(this));
        // Single-choice behaviour: all checks are cleared, then the tapped position is checked.
        // Each item id maps to a play mode, which is stored in mViewMode and sent to the fragment.
        // For example icon_360_4_off gives mode 5 and icon_360_circle_off gives mode 4. Returning
        // false leaves the click unconsumed by this listener.
        mViewModeMenu.setOnMenuClickListener((position, item) -> {
            for (int i = 0; i < mViewModeMenu.getMenuItems().size(); i++) {
                mViewModeMenu.getMenuItems().get(i).setChecked(false);
            }
            switch (item.getId()) {
                case R.id.icon_360_off:
                    eBEE_gateway.mViewMode = 1;
                    BltcFisheyeFragment.getInstance().setPlayMode(1);
                    break;
                case R.id.icon_360_2_off:
                    eBEE_gateway.mViewMode = 2;
                    BltcFisheyeFragment.getInstance().setPlayMode(2);
                    break;
                case R.id.icon_360_4_off:
                    eBEE_gateway.mViewMode = 5;
                    BltcFisheyeFragment.getInstance().setPlayMode(5);
                    break;
                case R.id.icon_360_all_off:
                    eBEE_gateway.mViewMode = 6;
                    BltcFisheyeFragment.getInstance().setPlayMode(6);
                    break;
                case R.id.icon_360_circle_off:
                    eBEE_gateway.mViewMode = 4;
                    BltcFisheyeFragment.getInstance().setPlayMode(4);
                    break;

            }
            mViewModeMenu.getMenuItems().get(position).setChecked(true);
            mViewModeMenu.dismiss();
            return false;
        });
        mViewModeMenu.setOrientation(LinearLayout.VERTICAL);
        mScreenOrientationMenu = new PopupMenuView(this, R.menu.screen_orientation_menu, new MenuBuilder(this));
        // Positions 0, 1 and 2 are the lens direction values stored in mLen_V_Direct.
        // setViewDirect sends config.cgi only when the value actually changes. Position 1 switches
        // to play mode 7, which hides the view-mode button and clears its checks. Positions 0 and
        // 2 choose camera view 0 or 1, and when coming back from mode 7 they fall back to mode 1,
        // which is checked at menu index 4.
        mScreenOrientationMenu.setOnMenuClickListener((position, item) -> {
            imgViewMode.setVisibility(View.INVISIBLE);
            for (int i = 0; i < mScreenOrientationMenu.getMenuItems().size(); i++) {
                mScreenOrientationMenu.getMenuItems().get(i).setChecked(false);
            }
            // The view-mode button is hidden first. Positions 0 and 2 show it again; position 1
            // leaves it hidden, even when mode 7 is already active and the inner block is skipped.
            switch (position) {
                case 0:
                    if (eBEE_gateway.mLen_V_Direct != 0) {
                        setViewDirect(0);
                    }
                    item.setChecked(true);
                    eBEE_gateway.mLen_V_Direct = 0;
                    BltcFisheyeFragment.getInstance().setCameraView(0);
                    imgViewMode.setVisibility(View.VISIBLE);
                    if (eBEE_gateway.mViewMode == 7) {
                        BltcFisheyeFragment.getInstance().setPlayMode(1);
                        eBEE_gateway.mViewMode = 1;
                        mViewModeMenu.getMenuItems().get(4).setChecked(true);
                    }
                    break;
                case 1:
                    if (eBEE_gateway.mViewMode != 7) {
                        setViewDirect(1);
                        eBEE_gateway.mViewMode = 7;
                        eBEE_gateway.mLen_V_Direct = 1;
                        BltcFisheyeFragment.getInstance().setPlayMode(7);
                        imgViewMode.setVisibility(View.INVISIBLE);
                    }
                    item.setChecked(true);
                    for (int i = 0; i < mViewModeMenu.getMenuItems().size(); i++) {
                        mViewModeMenu.getMenuItems().get(i).setChecked(false);
                    }
                    break;
                case 2:
                    if (eBEE_gateway.mLen_V_Direct != 2) {
                        setViewDirect(2);
                    }
                    item.setChecked(true);
                    eBEE_gateway.mLen_V_Direct = 2;
                    BltcFisheyeFragment.getInstance().setCameraView(1);
                    imgViewMode.setVisibility(View.VISIBLE);
                    if (eBEE_gateway.mViewMode == 7) {
                        BltcFisheyeFragment.getInstance().setPlayMode(1);
                        eBEE_gateway.mViewMode = 1;
                        mViewModeMenu.getMenuItems().get(4).setChecked(true);
                    }
                    break;
            }
            mScreenOrientationMenu.dismiss();
            return false;
        });
        mScreenOrientationMenu.setOrientation(LinearLayout.VERTICAL);
        handlerTimer = new Handler();
        dialogConfirm = new BltcDialogConfirm(mContext);
        busyDialog = new BltcBusyDialog(mContext);
        recordDialogMessage = new BltcDialogMessage(mContext);
        // The busy dialog is shown for at most 5 s. timerRun dismisses it sooner when the player
        // reports state 3, and busyDialogDismiss does nothing if it is already gone.
        busyDialogShow();
        mHandler.postDelayed(() -> busyDialogDismiss(), 5000);
        mVoiceNotification = null;
        // The notification sound is read into memory once per creation, sized from available(). If
        // any exception occurs it is printed and mVoiceNotification stays null.
        try {
            InputStream istr = getAssets().open("voice_notification.wav");
            int size = istr.available();
            mVoiceNotification = new byte[size];
            istr.read(mVoiceNotification);
            istr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // All setup here is skipped unless FisheyeSDK reports itself initialized and the base
        // class has provided eBEE_gateway.
        super.onStart();
        if (FisheyeSDK.isInitialize()) {
            if (eBEE_gateway != null) {
                // finish() does not return early, so the rest of this block still runs for an
                // activity that is closing.
                if (eBEEApplication.isBackstage) {
                    finish();
                }
                BltcFisheyeFragment.getInstance().setBackstage(eBEEApplication.isBackstage);
                run_disconnect = eBEEApplication.runDisconnect;
                backstage = eBEEApplication.isBackstage;
                timeZone = eBEE_gateway.mTimeZone;
                // This ExternalStorage instance saves the bitmaps from ebee_notifyGetSnapshot. The
                // fragment has its own callback below, which also finishes recordings.
                externalStorage = new ExternalStorage();
                externalStorage.setExternalStorageCallback(new ExternalStorage.ExternalStorageCallback() {
                    @Override
                    public void getFilePath(String filePath) {
                        List<String> paths = new ArrayList<>();
                        paths.add(filePath);
                        String[] array = paths.toArray(new String[paths.size()]);
                        // The saved file is handed to the media scanner so galleries can see it.
                        // The completion listener may run off the main thread, so the icon and
                        // toast updates go through runOnUiThread, and camera is cleared so another
                        // snapshot is allowed.
                        MediaScannerConnection.scanFile(BltcGatewayViewActivity.this, array, null, (s, uri) -> {
                            if (camera) {
                                runOnUiThread(() -> {
                                    ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.gateway_rtsp_take_photo));
                                    imgCamera.setImageResource(R.drawable.icon_camera);
                                    imgCameraLand.setImageResource(R.drawable.icon_camera_l);
                                });
                                camera = false;
                            }
                        });
                    }

                    @Override
                    public void fail() {
                        if (camera) {
                            runOnUiThread(() -> {
                                ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.gateway_rtsp_take_photo_error));
                                imgCamera.setImageResource(R.drawable.icon_camera);
                                imgCameraLand.setImageResource(R.drawable.icon_camera_l);
                            });
                            camera = false;
                        }
                    }
                });
                // The fragment calls this callback for the files it writes itself. A finished scan
                // reports either a snapshot, when camera is set, or a completed recording, when
                // record_succeed is set.
                BltcFisheyeFragment.getInstance().setExternalStorageCallback(new ExternalStorage.ExternalStorageCallback() {
                    @Override
                    public void getFilePath(String filePath) {
                        List<String> paths = new ArrayList<>();
                        paths.add(filePath);
                        String[] array = paths.toArray(new String[paths.size()]);
                        MediaScannerConnection.scanFile(BltcGatewayViewActivity.this, array, null, (s, uri) -> {
                            DbgLog(getClass().getSimpleName(), "SCAN COMPLETED: " + s);
                            DbgLog(getClass().getSimpleName(), "camera: " + camera + ", record_succeed: " + record_succeed);
                            if (camera) {
                                runOnUiThread(() -> {
                                    ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.gateway_rtsp_take_photo));
                                    imgCamera.setImageResource(R.drawable.icon_camera);
                                    imgCameraLand.setImageResource(R.drawable.icon_camera_l);
                                });
                                camera = false;
                            } else if (record_succeed) {
                                record_succeed = false;
                                busyDialogDismiss();
                                runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.gateway_rtsp_record_stop)));

                            }
                        });
                    }

                    @Override
                    public void fail() {
                        if (camera) {
                            runOnUiThread(() -> {
                                ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.gateway_rtsp_take_photo_error));
                                imgCamera.setImageResource(R.drawable.icon_camera);
                                imgCameraLand.setImageResource(R.drawable.icon_camera_l);
                            });
                            camera = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Measures the video area and applies the layout for the current orientation. The button-bar
     * and label-bar heights come from their layout params, so they are the fixed sizes declared in
     * the layout.
     */
    private void viewOrientation() {
        Rect rectangle = new Rect();
        int statusBarHeight = 0;
        @SuppressLint({"InternalInsetResource", "DiscouragedApi"})
        int titleId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (titleId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(titleId);
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Landscape example: on a 1920×1080 display, landWidth is 1920 and landHeight is 1080,
        // while width is 1080 and height is 1920 minus both bars and the status bar. width and
        // height keep their portrait shape in both orientations.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landHeight = wm.getDefaultDisplay().getHeight();
            landWidth = wm.getDefaultDisplay().getWidth();
            width = wm.getDefaultDisplay().getHeight();
            height = wm.getDefaultDisplay().getWidth() - layoutButton.getLayoutParams().height - layoutLabel.getLayoutParams().height - statusBarHeight;
            DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " width: " + width + ", height: " + height + ", result: " + statusBarHeight);
            DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " landWidth: " + landWidth + ", landHeight: " + landHeight);
            runOnUiThread(() -> {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            });
            landViewChange();
        } else {
            // Portrait example: on a 1080×1920 display with a 300 px button bar, a 150 px label
            // bar and a 72 px status bar, width is 1080, height is 1920−300−150−72 = 1398, and
            // landWidth/landHeight become 1920/1080.
            landWidth = wm.getDefaultDisplay().getHeight();
            landHeight = wm.getDefaultDisplay().getWidth();
            width = wm.getDefaultDisplay().getWidth();
            height = wm.getDefaultDisplay().getHeight() - layoutButton.getLayoutParams().height - layoutLabel.getLayoutParams().height - statusBarHeight;
            DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " width: " + width + ", height: " + height + ", result: " + statusBarHeight);
            DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " landWidth: " + landWidth + ", landHeight: " + landHeight);
            runOnUiThread(() -> {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            });
            ViewChange();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing destroy lets timerRun restart a stopped stream again after onPause had set it.
        destroy = false;
        // When returning from the settings screen, onActivityResult has already restarted the
        // timer and playback, so this resume skips the timer and resume() and just clears the
        // flag.
        if (!activityResult) {
            DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " onResume");
            // Removing before posting keeps a single timer chain even if onResume runs while one
            // is still queued.
            handlerTimer.removeCallbacks(timerRun);
            handlerTimer.post(timerRun);
            // resume() needs a live socket. When a disconnect is pending or there is no socket
            // yet, the stream is started later by ebee_open_port instead.
            if (!run_disconnect && eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
                resume();
            }
        } else {
            activityResult = false;
        }
    }

    @Override
    protected void ebee_open_port(P2P_Port p2P_port) {
        // Called when a P2P port opens. Only a port for this activity's gateway starts playback.
        super.ebee_open_port(p2P_port);
        DbgLog(getClass().getSimpleName(), "ebee_open_port port: " + p2P_port.did + ", eBEE_Gateway: " + eBEE_gateway.mDID);
        // A port for another gateway DID is ignored.
        if (p2P_port.did.equals(eBEE_gateway.mDID)) {
            disconnect = false;
            // After 500 ms the node list is requested for node 255 and the stream URL is rebuilt
            // on the loopback address with the gateway's mRTSPPort. The fragment is told to play
            // it, and the busy dialog covers the time until timerRun sees state 3.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatewayItem = eBEE_gateway;
                    gatewayItem.socketConnect.sendNodeGet(255);
                    DbgLog(getClass().getSimpleName(), "p2p connect port=" + gatewayItem.mRTSPPort);
                    stream_url = "rtsp://127.0.0.1:" + gatewayItem.mRTSPPort + "/profile1";
                    BltcFisheyeFragment.getInstance().setPlayView(stream_url);
                    busyDialogShow();
                }
            }, 500);
        }
    }

    private void resume() {
        DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " resume");
        // gatewayItem aliases eBEE_gateway from here on, so writes through either name reach the
        // same object.
        gatewayItem = eBEE_gateway;
        gatewayItem.socketConnect.sendNodeGet(255);
        // The view mode is reset to 1 before the stream is set up. The switch below then checks
        // the matching menu item.
        gatewayItem.mViewMode = 1;
        getDeviceTime();
        // mRTSPPort of -1 means no tunnel port yet. Stream setup is then skipped until
        // ebee_open_port runs. "Z" hardware also gets the measured sizes and the current
        // orientation.
        if (gatewayItem.mRTSPPort != -1) {
            stream_url = "rtsp://127.0.0.1:" + gatewayItem.mRTSPPort + "/profile1";
            DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " setInfo");
            BltcFisheyeFragment.getInstance().setInfo(gatewayItem, stream_url);
            if (HWVER.equals("Z")) {
                BltcFisheyeFragment.getInstance().setMedia(width, height, landWidth, landHeight, orientation);
            }
        }
        String name = gatewayItem.mName;
        gatewayName.setText(name);
        gatewayNameLand.setText(name);

        // Ends the talk session. It runs 1 s after the mic button is released and is cancelled by
        // a new press in that window. For example, release at t=0 and press again at t=600 ms: the
        // stop is cancelled and, because micdown is still true, no new alert is sent.
        Runnable mic = new Runnable() {
            @Override
            public void run() {
                micdown = false;
                gatewayItem.voiceServ.talk_stop();
                runOnUiThread(() -> {
                    imgTalkLand.setVisibility(View.INVISIBLE);
                    imgTalk.setVisibility(View.INVISIBLE);
                });
            }
        };
        micdown = false;
        // Press-and-hold mic. ACTION_DOWN plays the alert once per session and shows the "prepare"
        // talk icon, which ebee_notifyMicReady later swaps for the "ok" icon. ACTION_UP schedules
        // the stop. Returning true consumes both events, so this view's click listener is not
        // reached through touches.
        imgMic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!micdown) {
                            // mVoiceNotification holds the voice_notification.wav bytes read in
                            // onCreate; it stays null if that read failed.
                            gatewayItem.voiceServ.start_alert(mVoiceNotification);
                            runOnUiThread(() -> {
                                if (orientation == PORTRAIT) {
                                    imgTalk.setVisibility(View.VISIBLE);
                                } else {
                                    imgTalkLand.setVisibility(View.VISIBLE);
                                }
                                imgTalk.setImageResource(R.drawable.icon_mic_prepare);
                                imgTalkLand.setImageResource(R.drawable.icon_mic_prepare);
                            });
                            micdown = true;
                        }
                        // A press inside the 1 s grace period cancels the pending stop, so the
                        // session continues.
                        handler.removeCallbacks(mic);
                        runOnUiThread(() -> {
                            imgMic.setImageResource(R.drawable.icon_mic_press);
                            imgMicLand.setImageResource(R.drawable.icon_mic_press_l);
                        });
                        return true;
                    case MotionEvent.ACTION_UP:
                        runOnUiThread(() -> {
                            imgMic.setImageResource(R.drawable.icon_mic);
                            imgMicLand.setImageResource(R.drawable.icon_mic_l);
                        });
                        // Delays the stop by 1 s so that quick release-and-press gestures keep one
                        // session open.
                        handler.postDelayed(mic, 1000);
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Same handling as the portrait mic button; both share micdown and the mic runnable.
        imgMicLand.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!micdown) {
                            gatewayItem.voiceServ.start_alert(mVoiceNotification);
                            runOnUiThread(() -> {
                                if (orientation == PORTRAIT) {
                                    imgTalk.setVisibility(View.VISIBLE);
                                } else {
                                    imgTalkLand.setVisibility(View.VISIBLE);
                                }
                                imgTalk.setImageResource(R.drawable.icon_mic_prepare);
                                imgTalkLand.setImageResource(R.drawable.icon_mic_prepare);
                            });
                            micdown = true;
                        }
                        handler.removeCallbacks(mic);
                        runOnUiThread(() -> {
                            imgMic.setImageResource(R.drawable.icon_mic_press);
                            imgMicLand.setImageResource(R.drawable.icon_mic_press_l);
                        });
                        return true;
                    case MotionEvent.ACTION_UP:
                        runOnUiThread(() -> {
                            imgMic.setImageResource(R.drawable.icon_mic);
                            imgMicLand.setImageResource(R.drawable.icon_mic_l);
                        });
                        handler.postDelayed(mic, 1000);
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Initial power state from the gateway item. addLightSetting refreshes it later from node
        // 0.
        power = gatewayItem.mPower;
        // Menu checks and lens direction are restored only when the app is not in the background.
        // Menu indexes map to modes as 4→1, 1→2, 3→4, 0→5 and 2→6, the reverse of the onCreate
        // listener.
        if (!backstage) {
            switch (gatewayItem.mViewMode) {
                case 1:
                    eBEE_gateway.mViewMode = 1;
                    mViewModeMenu.getMenuItems().get(4).setChecked(true);
                    break;
                case 2:
                    eBEE_gateway.mViewMode = 2;
                    mViewModeMenu.getMenuItems().get(1).setChecked(true);
                    break;
                case 4:
                    eBEE_gateway.mViewMode = 4;
                    mViewModeMenu.getMenuItems().get(3).setChecked(true);
                    break;
                case 5:
                    eBEE_gateway.mViewMode = 5;
                    mViewModeMenu.getMenuItems().get(0).setChecked(true);
                    break;
                case 6:
                    eBEE_gateway.mViewMode = 6;
                    mViewModeMenu.getMenuItems().get(2).setChecked(true);
                    break;
            }
            // Hardware other than "Z" restores the saved lens direction without sending a web API
            // command.
            if (!HWVER.equals("Z")) {
                setViewScreenOrientation(eBEE_gateway.mLen_V_Direct);
            }
        }
    }

    private void showConnectedToast() {
        ShowMessenge.showToastMessengeSHORT(this, "p2p connect " + gatewayItem.mName + " ," + "port=" + gatewayItem.mRTSPPort);
    }

    /**
     * Applies a lens direction locally only: it sets fragment orientation, menu checks, play mode
     * and button visibility, the same as the orientation menu but without calling setViewDirect.
     */
    private void setViewScreenOrientation(int viewMode) {
        BltcFisheyeFragment.getInstance().setOrientation(viewMode);
        for (int i = 0; i < mScreenOrientationMenu.getMenuItems().size(); i++) {
            mScreenOrientationMenu.getMenuItems().get(i).setChecked(false);
        }
        switch (viewMode) {
            case 0:
                mScreenOrientationMenu.getMenuItems().get(0).setChecked(true);
                BltcFisheyeFragment.getInstance().setCameraView(0);
                BltcFisheyeFragment.getInstance().setPlayMode(1);
                eBEE_gateway.mViewMode = 1;
                imgViewMode.setVisibility(View.VISIBLE);
                break;
            case 1:
                mScreenOrientationMenu.getMenuItems().get(1).setChecked(true);
                BltcFisheyeFragment.getInstance().setPlayMode(7);
                for (int i = 0; i < mViewModeMenu.getMenuItems().size(); i++) {
                    mViewModeMenu.getMenuItems().get(i).setChecked(false);
                }
                eBEE_gateway.mViewMode = 7;
                imgViewMode.setVisibility(View.INVISIBLE);
                break;
            case 2:
                mScreenOrientationMenu.getMenuItems().get(2).setChecked(true);
                BltcFisheyeFragment.getInstance().setCameraView(1);
                BltcFisheyeFragment.getInstance().setPlayMode(1);
                eBEE_gateway.mViewMode = 1;
                imgViewMode.setVisibility(View.VISIBLE);
                break;

        }
    }

    @Override
    protected void ebee_p2p_pause(String did, int errCode) {
        // Marking disconnect stops timerRun from restarting the stream while the P2P link is
        // paused.
        super.ebee_p2p_pause(did, errCode);
        if (gatewayItem != null && did.equals(gatewayItem.mDID)) {
            disconnect = true;
            BltcFisheyeFragment.getInstance().setMediaPlayerStop();
        }
    }

    @Override
    protected void ebee_p2p_connect_error(String did, int errCode) {
        // Unlike pause and disconnect, this leaves disconnect unchanged, so timerRun may still try
        // to restart playback when it sees state 5 or 6.
        super.ebee_p2p_connect_error(did, errCode);
        if (gatewayItem != null && did.equals(gatewayItem.mDID)) {
            BltcFisheyeFragment.getInstance().setMediaPlayerStop();
        }
    }

    @Override
    protected void ebee_p2p_disconnect(String did, int errCode) {
        super.ebee_p2p_disconnect(did, errCode);
        if (gatewayItem != null && did.equals(gatewayItem.mDID)) {
            disconnect = true;
            BltcFisheyeFragment.getInstance().setMediaPlayerStop();
        }
    }

    @Override
    protected void ebee_p2p_resume(P2P_Port p2P_port) {
        // Clears both blocking flags so the busy dialog and timer restarts work again, and replays
        // the saved stream_url.
        super.ebee_p2p_resume(p2P_port);
        if (gatewayItem != null && p2P_port.did.equals(gatewayItem.mDID)) {
            disconnectDialogShow = false;
            disconnect = false;
            DbgLog(getClass().getSimpleName(), "stream_url: " + stream_url);
            BltcFisheyeFragment.getInstance().setPlayView(stream_url);
            // The busy dialog follows 500 ms later. timerRun dismisses it once state 3 is seen.
            handler.postDelayed(() -> {
                busyDialogShow();
            }, 500);
        }
    }

    @Override
    protected void ebee_notifyNodeChange(String did, ArrayList arrayList) {
        // Refreshes the cached power from the gateway item whenever this gateway's nodes change.
        super.ebee_notifyNodeChange(did, arrayList);
        if (did.equals(eBEE_gateway.mDID)) {
            power = gatewayItem.mPower;
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int trigger_index) {
        super.ebee_notifyTriggerListen(did, trigger_index);
        // While the light panel is open, any trigger from this gateway refreshes its sliders and
        // power icon.
        if (did.equals(eBEE_gateway.mDID)) {
            if (showFloatView) {
                addLightSetting();
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String did, int cmd, String val) {
        super.ebee_notifyChange(did, cmd, val);
        if (did.equals(eBEE_gateway.mDID)) {
            // cmd 11 carries gateway events. cmd 3 carries a web API reply and cmd 6 a failed
            // command. Both clear only the first pending flag in the order sendViewDirect,
            // irClick, timeInfo, and only IR and time replies are parsed.
            switch (cmd) {
                case 11:
                    // gateway event
                    switch (val) {
                        // Night-light and alert-light events set their flag and show the pressed
                        // power icon. setPower keeps that icon while either flag is set. Any other
                        // event value clears both flags.
                        case "EVENT_NIGHT_LIGHT":
                            gatewayItem.mNightLight = true;
                            runOnUiThread(() -> imgLightPower.setImageResource(R.drawable.cl_power_press));
                            break;
                        case "EVENT_ALERT_LIGHT":
                            gatewayItem.mEventLightON = true;
                            runOnUiThread(() -> imgLightPower.setImageResource(R.drawable.cl_power_press));
                            break;
                        default:
                            gatewayItem.mNightLight = false;
                            gatewayItem.mEventLightON = false;
                            break;
                    }
                    break;
                case 3:
                    // web API response
                    if (sendViewDirect) {
                        sendViewDirect = false;
                    } else if (irClick) {
                        irClick = false;
                        parseIRInfo(val);
                    } else if (timeInfo) {
                        timeInfo = false;
                        parseTimeInfo(val);
                    }
                    break;
                case 6:
                    // web API command failed
                    if (sendViewDirect) {
                        sendViewDirect = false;
                    } else if (irClick) {
                        irClick = false;
                    } else if (timeInfo) {
                        timeInfo = false;
                    }
                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.ebee_alert_web_api_command_failed)));
                    break;
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean success) {
        super.ebee_notifyChange(did, success);
        if (did.equals(eBEE_gateway.mDID)) {
            if (showFloatView) {
                addLightSetting();
            }
        }
    }

    @Override
    protected void ebee_notifyGetSnapshot(String did, Bitmap bmp) {
        // Snapshot bitmaps are saved only while a snapshot was requested from this screen. The
        // result arrives through the ExternalStorage callback set in onStart.
        super.ebee_notifyGetSnapshot(did, bmp);
        if (did.equals(eBEE_gateway.mDID)) {
            if (camera) {
                externalStorage.startWriteExternal(bmp, gatewayItem.mName, getResources().getString(R.string.app_name));
            }
        }
    }

    @Override
    protected void ebee_notifyPairMode(String did, boolean isPairMode) {
        // When the gateway leaves pair mode, any open confirm dialog (pair or OTA warning) is
        // closed.
        super.ebee_notifyPairMode(did, isPairMode);
        if (did.equals(eBEE_gateway.mDID)) {
            if (!isPairMode) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        }
    }

    @Override
    protected void ebee_notifyMicReady(String did) {
        // The gateway is ready to receive audio, so the talk icon changes from "prepare" to "ok".
        super.ebee_notifyMicReady(did);
        if (did.equals(eBEE_gateway.mDID)) {
            runOnUiThread(() -> {
                imgTalk.setImageResource(R.drawable.icon_mic_ok);
                imgTalkLand.setImageResource(R.drawable.icon_mic_ok);
            });
        }
    }

    private void showMediaStatusTxv(final String media_status) {
        runOnUiThread(() -> {
        });
    }

    /**
     * Formats the current instant as GMT text, then converts it with utc2Local. For example, a GMT
     * clock time of 12:00:00 comes back as 20:00:00 for a zone eight hours ahead.
     */
    public static String Local2UTC(TimeZone time_zone) {
        SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfLocal.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmt = sdfLocal.format(new Date());
        return utc2Local(gmt, time_zone);
    }

    /**
     * Parses the text as UTC and formats the same instant in time_zone. Both sides use the pattern
     * yyyy-MM-dd HH:mm:ss.
     */
    public static String utc2Local(String utcTime, TimeZone time_zone) {
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = null;
        try {
            d = sdfDateTime.parse(utcTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdfLocalTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfLocalTime.setTimeZone(time_zone);
        return sdfLocalTime.format(d.getTime());
    }

    /**
     * Gateway time in milliseconds plus the time elapsed since it was read. For example,
     * deviceTime 1000 s and msTime 1500 give 1 001 500 ms.
     */
    private String getCurrentTime() {
        long curTime = deviceTime * 1000 + msTime;
        return currentTimeParse(curTime);
    }

    /**
     * Formats in the phone's default zone. parseTimeInfo also parsed in that zone, so the text
     * shows the gateway's reported wall-clock time plus elapsed time.
     */
    private static String currentTimeParse(long curTime) {
        Date date = new Date(curTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Watchdog that runs every 500 ms on handlerTimer. It advances the clock, reapplies the
     * volume, shows the player state, dismisses the busy dialog once playing, and restarts a
     * stopped or ended stream. onStop and onActivityResult cancel it.
     */
    private final Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            // The time text is taken before msTime advances, so each tick shows the time reached
            // at the previous tick.
            String curTime = getCurrentTime();
            msTime += 500;
            // Nothing is done when the fragment has no player. The chain is still rescheduled at
            // the end.
            if (BltcFisheyeFragment.getInstance().IsMediaExist()) {
                mHandler.post(() -> {
                    if (voice) {
                        BltcFisheyeFragment.getInstance().setMediaPlayerVolume(100);
                    } else {
                        BltcFisheyeFragment.getInstance().setMediaPlayerVolume(0);
                    }
                });
                int state = BltcFisheyeFragment.getInstance().getMediaState();
                // media states: 1 opening, 2 buffering, 3 playing, 5 stopped, 6 ended
                switch (state) {
                    case 1:
                        showMediaStatusTxv("Opening");
                        break;
                    case 2:
                        showMediaStatusTxv("Buffering");
                        break;
                    case 3:
                        // Playback has started, so the busy dialog from a connect, restart or
                        // onCreate is dismissed here.
                        busyDialogDismiss();
                        mediaStatus = "Playing";
                        // goSetting is set 2 s after returning from settings. The first Playing
                        // tick after that shows the hidden fragment again, after a further 2 s.
                        if (goSetting) {
                            goSetting = false;
                            mHandler.postDelayed(() -> {
                                DbgLog(getClass().getSimpleName(), "Fragment VISIBLE");
                                BltcFisheyeFragment.getInstance().setViewVisibility(View.VISIBLE);
                                fragment.setVisibility(View.VISIBLE);
                            }, 2000);
                        }
                        showMediaStatusTxv(mediaStatus + " " + BltcFisheyeFragment.getInstance().getCount());
                        // The clock text is updated only while the app reports a network
                        // connection, and only in state 3.
                        if (eBEEApplication.isNetworkConnect) {
                            runOnUiThread(() -> {
                                timeTxv.setText(curTime);
                                timeTxvLand.setText(curTime);
                            });
                        }
                        break;
                    case 5:
                        showMediaStatusTxv("Stopped");
                        DbgLog(getClass().getSimpleName(), "stopped destroy:" + destroy + ", disconnect: " + disconnect);
                        // A stopped stream is restarted with stream_url unless the activity is
                        // leaving or the P2P link is down. busyDialogShow's latch keeps repeated
                        // ticks from stacking dialogs.
                        if (!destroy && !disconnect) {
                            busyDialogShow();
                            DbgLog(getClass().getSimpleName(), "stream_url: " + stream_url);
                            mHandler.post(() -> {
                                BltcFisheyeFragment.getInstance().setPlayView(stream_url);
                            });
                        }
                        break;
                    case 6:
                        showMediaStatusTxv("Ended");
                        // An ended stream is first stopped explicitly and then replayed. Both
                        // calls go through one posted runnable so they run in that order.
                        if (!destroy && !disconnect) {
                            busyDialogShow();
                            DbgLog(getClass().getSimpleName(), "stream_url: " + stream_url);
                            mHandler.post(() -> {
                                BltcFisheyeFragment.getInstance().setMediaPlayerStop();
                                BltcFisheyeFragment.getInstance().setPlayView(stream_url);
                            });
                        }
                        break;
                }
            }
            // Reschedules itself in all cases, so the chain runs until a removeCallbacks call.
            handlerTimer.postDelayed(this, 500);
        }
    };

    /**
     * Requests the gateway clock. timeInfo is set before sending so the cmd 3 or 6 reply is routed
     * to parseTimeInfo or simply cleared.
     */
    private void getDeviceTime() {
        String url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/time.cgi";
        String data = "{\"command\":\"getParam\"}";
        timeInfo = true;
        eBEE_gateway.webAPIDigest.requestCommand(url, data, getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * A reply counts only when status is "succeed". It is then expected to have data.cur_datetime
     * in yyyy-MM-dd-HH-mm-ss form. Malformed JSON or a bad date is printed and the clock keeps its
     * old value.
     */
    private void parseTimeInfo(String val) {
        try {
            JSONObject jObject = new JSONObject(val);
            String result = jObject.getString("status");
            if (result.equals("succeed")) {
                String dataStr = jObject.getJSONObject("data").getString("cur_datetime");
                SimpleDateFormat dataSdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                try {
                    // Stored as whole seconds. msTime restarts at 0 so getCurrentTime counts from
                    // this reading.
                    deviceTime = dataSdf.parse(dataStr).getTime() / 1000;
                    msTime = 0;
                    DbgLog(getClass().getSimpleName(), "deviceTime: " + deviceTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the IR mode from a config reply and writes the updated gateway into BltcHomeActivity's
     * list (at eBEE_position) and map (by DID), so other screens see the new mode, then updates
     * the icon.
     */
    private void parseIRInfo(String val) {
        try {
            JSONObject jObject = new JSONObject(val);
            eBEE_gateway.mForce_day_night_mode = jObject.getInt("force_day_night_mode");
            BltcHomeActivity.mGatewayItems.set(eBEE_position, eBEE_gateway);
            BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);
            setIRChange(eBEE_gateway.mForce_day_night_mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Warns that the gateway is in pair mode. The positive button calls exitPairMode only when
     * alertMsg holds "In Pair Mode"; both buttons close the dialog.
     */
    public void showInPairModeConfig() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getString(R.string.ebee_alert_pair_mode_confirm), getString(R.string.button_cancel));
        dialogConfirm.setMessage(String.format(getString(R.string.ebee_alert_in_pair_mode), gatewayItem.mName));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                if (alertMsg.equals("In Pair Mode")) {
                    gatewayItem.socketConnect.exitPairMode();
                }
                runOnUiThread(() -> dialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        // The dialog is shown only while the activity is not finishing.
        if (!isFinishing()) {
            runOnUiThread(() -> dialogConfirm.show());
        }
    }

    private String alertMsg = "";

    @Override
    protected void onPause() {
        // destroy blocks the watchdog auto-restart while the activity is in the background;
        // onResume, onActivityResult and initialView clear it again.
        super.onPause();
        destroy = true;
        // The light panel is closed so it does not stay open when the screen comes back.
        hideLightSetting();
    }

    /**
     * Warns that the gateway is updating. The positive button opens the OTA screen for the same
     * gateway position.
     */
    public void showInOTAModeConfig() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(String.format(getString(R.string.ebee_alert_ota), gatewayItem.mName));
        dialogConfirm.setButtonName(getString(R.string.button_check_progress), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
                Intent intent = new Intent(BltcGatewayViewActivity.this, BltcLightMeshOTAActivity.class);
                intent.putExtra("POSITION", eBEE_position);
                startActivity(intent);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing()) {
            runOnUiThread(() -> dialogConfirm.show());
        }
    }

    @Override
    protected void onStop() {
        // The timer and player are stopped while the screen is not visible. onResume, or
        // onActivityResult, starts the timer again.
        super.onStop();
        handlerTimer.removeCallbacks(timerRun);
        if (BltcFisheyeFragment.getInstance().IsMediaExist()) {
            BltcFisheyeFragment.getInstance().setMediaPlayerStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are closed before the fragment releases its player. viewDestory is posted, so it
        // runs after release and after any messages already queued on handler.
        busyDialogDismiss();
        runOnUiThread(() -> {
            dialogConfirm.dismiss();
            recordDialogMessage.dismiss();
            recordDialogMessage.dismiss();
        });
        BltcFisheyeFragment.getInstance().release();
        handler.post(() -> {
            BltcFisheyeFragment.getInstance().viewDestory();
        });
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The activity handles its own rotations. The first change locks the screen to the new
        // orientation for 3.5 s, during which further changes are ignored. After that,
        // orientationRunnable hands control back to the sensor and reapplies the layout.
        super.onConfigurationChanged(newConfig);
        DbgLog(getClass().getSimpleName(), "onConfigurationChanged");
        // After a forced rotation, hand control back to the sensor once the layout has settled
        if(orientationRunnable == null)
        {
            orientationRunnable = () -> {

                DbgLog("BltcGatewayViewActivity", "orientationChange true 3 sec");
                orientationChange = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    DbgLog("BltcGatewayViewActivity", "orientationRunnable landscape");
                    landViewChange();
                } else {
                    DbgLog("BltcGatewayViewActivity", "orientationRunnable portrait");
                    ViewChange();
                }
            };
        }
        // Trace: orientationChange is true, so it becomes false. landViewChange then runs on the
        // UI thread at once and, seeing false, resizes the fragment. After 3.5 s the runnable sets
        // the flag to true, so its own landViewChange call does not resize again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DbgLog(getClass().getSimpleName(), "landscape");
            // The runnable is built once and reused, so each postDelayed schedules the same
            // instance.
            if (orientationChange) {
                orientationChange = false;
                landViewChange();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                handler.postDelayed(orientationRunnable, 3500);
            }
        } else {
            DbgLog(getClass().getSimpleName(), "portrait");
            if (orientationChange) {
                orientationChange = false;
                ViewChange();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                handler.postDelayed(orientationRunnable, 3500);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Resets the light and mic icons. The camera icon stays pressed while a snapshot is still
     * pending.
     */
    private void imageClear() {
        runOnUiThread(() -> {
            imgLight.setImageResource(R.drawable.icon_light_setting);
            imgMic.setImageResource(R.drawable.icon_mic);
            imgLightLand.setImageResource(R.drawable.icon_light_setting_l);
            imgMicLand.setImageResource(R.drawable.icon_mic_l);
            if (camera) {
                imgCamera.setImageResource(R.drawable.icon_camera_press);
                imgCameraLand.setImageResource(R.drawable.icon_camera_press_l);
            } else {
                imgCamera.setImageResource(R.drawable.icon_camera);
                imgCameraLand.setImageResource(R.drawable.icon_camera_l);
            }
        });
    }

    /**
     * Opens settings for this gateway position. The result comes back in onActivityResult under
     * GATEWAY_VIEW.
     */
    private void startGatewaySetting() {
        Intent mIntent = new Intent(BltcGatewayViewActivity.this, BltcGatewaySettingActivity.class);
        mIntent.putExtra("POSITION", eBEE_position);
        startActivityForResult(mIntent, GATEWAY_VIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Player state 5 after returning means playback has to be rebuilt. The view is measured
        // again and the busy dialog covers the restart.
        if (requestCode == GATEWAY_VIEW) {
            handlerTimer.removeCallbacks(timerRun);
            destroy = false;
            // activityResult is cleared by the next onResume, which skips resume() this one time.
            activityResult = true;
            // 5: stopped
            if (BltcFisheyeFragment.getInstance().getMediaState() == 5) {
                BltcFisheyeFragment.getInstance().restartPlay(eBEE_gateway, stream_url);
                viewOrientation();
                busyDialogShow();
            }
            DbgLog(getClass().getSimpleName(), "Fragment INVISIBLE");
            // The fragment stays hidden until goSetting is raised 2 s from now and timerRun then
            // sees a playing stream.
            BltcFisheyeFragment.getInstance().setViewVisibility(View.INVISIBLE);
            fragment.setVisibility(View.INVISIBLE);
            mHandler.postDelayed(() -> goSetting = true, 2000);
            handlerTimer.post(timerRun);
        }
    }

    @Override
    public void onClick(View v) {
        // Every tap except the power button first resets the icons and closes the light panel. The
        // light toggle below therefore always starts from a closed panel.
        if (v.getId() != R.id.light_power) {
            imageClear();
            hideLightSetting();
        }
        switch (v.getId()) {
            case R.id.image_light:
            case R.id.image_light_land:
                // Pair mode and OTA mode take priority and show a warning instead of the panel.
                // Otherwise lightSetting alternates: true opens the panel and makes the next tap
                // close it.
                if (eBEE_gateway.mIsPairMode) {
                    showInPairModeConfig();
                } else if (eBEE_gateway.mIsOTAMode) {
                    showInOTAModeConfig();
                } else if (lightSetting) {
                    lightSetting = false;
                    runOnUiThread(() -> {
                        imgLight.setImageResource(R.drawable.icon_light_setting_press);
                        imgLightLand.setImageResource(R.drawable.icon_light_setting_press_l);
                    });
                    addLightSetting();
                } else {
                    lightSetting = true;
                    runOnUiThread(() -> {
                        imgLight.setImageResource(R.drawable.icon_light_setting);
                        imgLightLand.setImageResource(R.drawable.icon_light_setting_l);
                    });
                    hideLightSetting();
                }
                break;
            case R.id.image_mic:
            case R.id.image_mic_land:
                runOnUiThread(() -> {
                    imgMic.setImageResource(R.drawable.icon_mic_press);
                    imgMicLand.setImageResource(R.drawable.icon_mic_press_l);
                });
                Toast.makeText(mContext, "Start Mic", Toast.LENGTH_SHORT).show();
                break;
            case R.id.image_camera:
            case R.id.image_camera_land:
                // Only one snapshot at a time. camera stays true until a storage callback clears
                // it, and later taps are ignored until then.
                if (!camera) {
                    camera = true;
                    BltcFisheyeFragment.getInstance().takeSnapshot();
                    runOnUiThread(() -> {
                        imgCamera.setImageResource(R.drawable.icon_camera_press);
                        imgCameraLand.setImageResource(R.drawable.icon_camera_press_l);
                    });
                }
                break;
            case R.id.image_video:
            case R.id.image_video_land:
                // Toggles recording. A recording counts as successful only once recordRunnable has
                // fired 5 s after the start. For example, stopping at 3 s passes false to
                // recordStop and shows the failure dialog; stopping at 7 s shows the busy dialog
                // until the fragment's scan callback finishes.
                video_click = !video_click;
                if (video_click) {
                    BltcFisheyeFragment.getInstance().recordStart();
                    record_succeed = false;
                    // The runnable is created once so removeCallbacks at stop can cancel the same
                    // instance.
                    if (recordRunnable == null) {
                        recordRunnable = () -> {
                            record_succeed = true;
                        };
                    }
                    handler.postDelayed(recordRunnable, 5000);
                    runOnUiThread(() -> {
                        ShowMessenge.showToastMessengeSHORT(this, getString(R.string.gateway_rtsp_record_start));
                        imgVideo.setImageResource(R.drawable.icon_video_on);
                        imgVideoLand.setImageResource(R.drawable.icon_video_on_l);
                    });
                } else {
                    // recordStop receives whether 5 s had passed. The pending success timer is
                    // cancelled afterwards, so a short recording cannot be marked successful late.
                    BltcFisheyeFragment.getInstance().recordStop(record_succeed);
                    runOnUiThread(() -> {
                        imgVideo.setImageResource(R.drawable.icon_video_off);
                        imgVideoLand.setImageResource(R.drawable.icon_video_off_l);
                    });
                    if (!record_succeed) {
                        showRecordFailed();
                    } else {
                        busyDialogShow();
                    }
                    handler.removeCallbacks(recordRunnable);
                }
                break;
            case R.id.image_sound:
            case R.id.image_sound_land:
                // Flips the static sound switch and applies it at once. timerRun keeps applying it
                // on later ticks.
                voice = !voice;
                if (voice) {
                    runOnUiThread(() -> {
                        imgSound.setImageResource(R.drawable.icon_voice_on);
                        imgSoundLand.setImageResource(R.drawable.icon_voice_on_l);
                    });
                    BltcFisheyeFragment.getInstance().setMediaPlayerVolume(100);
                } else {
                    runOnUiThread(() -> {
                        imgSound.setImageResource(R.drawable.icon_voice_off_n);
                        imgSoundLand.setImageResource(R.drawable.icon_voice_off_n_l);
                    });
                    BltcFisheyeFragment.getInstance().setMediaPlayerVolume(0);
                }
                break;
            case R.id.image_back:
            case R.id.image_back_land:
                // Teardown is posted on handler, and finish is posted on the same handler with no
                // delay. FIFO order guarantees that stop and viewPause run before finish().
                handler.post(() -> {
                    destroy = true;
                    BltcFisheyeFragment.getInstance().viewPause();
                    BltcFisheyeFragment.getInstance().setMediaPlayerStop();
                    hideLightSetting();
                    busyDialogShow();
                });
                handler.postDelayed(() -> {
                    busyDialogDismiss();
                    setResult(RESULT_OK);
                    finish();
                }, 0);
                break;
            case R.id.image_setting:
                startGatewaySetting();
                break;
            case R.id.gateway_name:
            case R.id.gateway_name_land:
                // Tapping the name restarts playback by hand: it stops the player and calls
                // playView 3 s later.
                BltcFisheyeFragment.getInstance().setMediaPlayerStop();
                handler.postDelayed(() -> BltcFisheyeFragment.getInstance().playView(), 3000);
                break;
            case R.id.light_power:
                if (eBEE_gateway.mIsPairMode) {
                    showInPairModeConfig();
                } else if (eBEE_gateway.mIsOTAMode) {
                    showInOTAModeConfig();
                } else {
                    // The power flag flips locally before the command is sent. The transitional
                    // icon stays until a later refresh calls setPower. Turning off also clears
                    // brightnessPress so the next panel refresh reloads the brightness.
                    if (power == 1) {
                        power = 0;
                        setPowerProcess(false);
                        brightnessPress = false;
                        gatewayItem.socketConnect.setNodePOW(meshId, false);
                    } else {
                        power = 1;
                        setPowerProcess(true);
                        gatewayItem.socketConnect.setNodePOW(meshId, true);
                    }
                }
                break;
            case R.id.image_view_mode:
                runOnUiThread(() -> mViewModeMenu.show(v));
                break;
            case R.id.image_screen_orientation:
                runOnUiThread(() -> mScreenOrientationMenu.show(v));
                break;
            case R.id.image_ir:
                // Moves to the next IR mode; setIRStatus ignores the tap while a previous IR
                // request is pending.
                setIRStatus(irStatus);
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch that starts anywhere except the light panel closes it and resets the light
        // button. Returning false lets click handling continue.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.getId() != R.id.layout_float_view) {
                hideLightSetting();
                runOnUiThread(() -> {
                    imgLight.setImageResource(R.drawable.icon_light_setting);
                    imgLightLand.setImageResource(R.drawable.icon_light_setting_l);
                });
                lightSetting = true;
            }
        }
        return false;
    }

    private void showRecordFailed() {
        recordDialogMessage.setTitle(getString(R.string.ebee_warning_title));
        recordDialogMessage.setMessage(getString(R.string.gateway_rtsp_record_alert));
        recordDialogMessage.setButtonName(getString(R.string.button_i_know));
        recordDialogMessage.setOnButtonClickListener(v -> {
            runOnUiThread(() -> recordDialogMessage.dismiss());
        });
        runOnUiThread(() -> recordDialogMessage.show());
    }

    private void busyDialogShow() {
        // The dialog is shown only when none is already counted and no other message or disconnect
        // dialog is up. Example: ebee_open_port shows it (count 1), a second show is ignored, and
        // the Playing tick dismisses it (count 0).
        if (busyCount == 0 && dialogmsgCnt == 0 && !disconnectDialogShow) {
            busyCount++;
            if (!isFinishing()) {
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    private void busyDialogDismiss() {
        // Extra dismiss calls are harmless because the count never goes below 0.
        if (busyCount > 0) {
            busyCount--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled like the on-screen back button. The switch below then consumes it, so
        // the framework's default back handling is not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handler.post(() -> {
                destroy = true;
                BltcFisheyeFragment.getInstance().viewPause();
                BltcFisheyeFragment.getInstance().setMediaPlayerStop();
                hideLightSetting();
                busyDialogShow();
            });
            handler.postDelayed(() -> {
                busyDialogDismiss();
                setResult(RESULT_OK);
                finish();
            }, 0);
        }
        // Volume keys adjust the media stream with the system volume UI. Every key code returns
        // true, so all keys are consumed here.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (audioManager != null) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (audioManager != null) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
                return true;
            default:
                return true;
        }
    }

    private void initialView() {
        // Intent extras: POSITION (default 0), HWVER and IR (default 0) select the gateway, the
        // rendering setup and the initial IR mode.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        HWVER = getIntent().getStringExtra("HWVER");
        DbgLog(getClass().getSimpleName(), "HWVER: " + HWVER);
        if (FisheyeSDK.isInitialize()) {
            // Sets the renderer frame size for the HWVER value. "1" also re-initializes FisheyeSDK
            // with radius 880 and uses 1530×1530; every other value uses 1920×1920.
            switch (HWVER) {
                case "0":
                    BltcVideoRenderer.setWidthHeight(1920, 1920);
                    break;
                case "1":
                    FisheyeSDK.Configuration disConfiguration = FisheyeSDK.getConfiguration();
                    disConfiguration.radius = 880;
                    FisheyeSDK.initialize(disConfiguration);
                    BltcVideoRenderer.setWidthHeight(1530, 1530);
                    break;
                case "Z":
                    BltcVideoRenderer.setWidthHeight(1920, 1920);
                    break;
                default:
                    BltcVideoRenderer.setWidthHeight(1920, 1920);
                    break;
            }
        } else {
            DbgLog(getClass().getSimpleName(), "configuration is null");
        }
        irStatus = getIntent().getIntExtra("IR", 0);
        DbgLog(getClass().getSimpleName(), "irStatus: " + irStatus);
        BltcFisheyeFragment.getInstance().setHWVER(HWVER);
        // Static flags survive a previous instance, so they are reset here before any callback can
        // read them. orientationChange starts true so the first rotation is handled.
        disconnect = false;
        record_succeed = false;
        disconnectDialogShow = false;
        destroy = false;
        busyCount = 0;
        dialogmsgCnt = 0;
        brightnessPress = false;
        colorTemperaturePress = false;
        showFloatView = false;
        micpress = false;
        orientationChange = true;
        currentOrientation = -1;
        // mContext must be set before onCreate builds the dialogs with it.
        mContext = BltcGatewayViewActivity.this;
        timeInfo = false;
        goSetting = false;
        deviceTime = 0;
        activityResult = false;
        irClick = false;
        sendViewDirect = false;
        fragment = findViewById(R.id.video_fragment);
        timeTxv = findViewById(R.id.time_txv);
        mediaTxv = findViewById(R.id.media_status_txv);
        gatewayName = findViewById(R.id.gateway_name);
        gatewayName.setOnClickListener(this);
        ImageView back = findViewById(R.id.image_back);
        back.setOnClickListener(this);
        layoutButton = findViewById(R.id.layout_icon_button);
        imgLight = findViewById(R.id.image_light);
        imgLight.setOnClickListener(this);
        imgMic = findViewById(R.id.image_mic);
        imgMic.setOnClickListener(this);
        imgCamera = (ImageView) findViewById(R.id.image_camera);
        imgCamera.setOnClickListener(this);
        imgVideo = findViewById(R.id.image_video);
        imgVideo.setOnClickListener(this);
        imgVideo.setOnTouchListener(this);
        imgSound = findViewById(R.id.image_sound);
        imgSound.setOnClickListener(this);
        imgSound.setOnTouchListener(this);
        imgTalk = findViewById(R.id.icon_mic);
        imgTalkLand = findViewById(R.id.icon_mic_land);
        imgTalk.setVisibility(View.INVISIBLE);
        imgTalkLand.setVisibility(View.INVISIBLE);
        initViewLand();
        imgIR = findViewById(R.id.image_ir);
        imgIR.setOnClickListener(this);
        imgViewMode = findViewById(R.id.image_view_mode);
        imgViewMode.setOnClickListener(this);
        imgScreenOrientation = findViewById(R.id.image_screen_orientation);
        imgScreenOrientation.setOnClickListener(this);
        ImageView setting = findViewById(R.id.image_setting);
        setting.setOnClickListener(this);
        imgLightPower = findViewById(R.id.light_power);
        imgLightPower.setOnClickListener(this);
        layoutFloatView = findViewById(R.id.layout_float_view);
        layoutFloatView.setOnTouchListener(this);
        layoutFloatView.setVisibility(View.INVISIBLE);
        layoutLabel = findViewById(R.id.layout_label);
        subLayout = (LinearLayout) findViewById(R.id.sub_brightness_and_temperature);
        brightnessAndColorTemperature = new BrightnessAndColorTemperature();
        brightnessAndColorTemperature.initView(subLayout);
        brightnessAndColorTemperature.setBrightnessBubbleOff();
        setOnChangedListener();
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);
        setTouchEventListener();
        brightnessAndColorTemperature.setOnTouchEventListener(touchEventListener);
        RelativeLayout layoutNotFloatView = (RelativeLayout) findViewById(R.id.layout_not_float_view);
        layoutNotFloatView.setOnTouchListener(this);
        if (voice) {
            imgSound.setImageResource(R.drawable.icon_voice_on);
        } else {
            imgSound.setImageResource(R.drawable.icon_voice_off_n);
        }
        // "Z" hardware forwards touches on the video view to the fragment, hides the view-mode and
        // orientation buttons, and shows the IR button with the mode from the intent.
        if (HWVER.equals("Z")) {
            fragment.setOnTouchListener((v, event) -> BltcFisheyeFragment.getInstance().textureViewOnTouch(v, event));
            imgViewMode.setVisibility(View.INVISIBLE);
            imgScreenOrientation.setVisibility(View.INVISIBLE);
            imgIR.setVisibility(View.VISIBLE);
            setIRChange(irStatus);
        }
    }

    /**
     * Opens or refreshes the light panel from node 0 of the gateway. The sliders are left alone
     * while the user is dragging them, or within 2 s after letting go.
     */
    private void addLightSetting() {
        showFloatView = true;
        // Power is taken from node 0's isPowerOn, which overrides the cached value.
        if (gatewayItem.socketConnect.NODES.get(0).isPowerOn) {
            power = 1;
        } else {
            power = 0;
        }
        runOnUiThread(() -> {
            iconSetVisibility(View.INVISIBLE);
            layoutFloatView.setVisibility(View.VISIBLE);
            // The colour-temperature slider is hidden when the gateway type is 1.
            if (gatewayItem.mType != 1) {
                brightnessAndColorTemperature.setCtVisibility(View.VISIBLE);
            } else {
                brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
            }
            meshId = gatewayItem.mId;
            if (brightnessPress) {
            } else {
                // While the light is off, the brightness slider is updated only when node 0
                // reports brightness 0. A non-zero stored level is not shown on the slider.
                if (power == 0) {
                    if (gatewayItem.socketConnect.NODES.get(0).brightness == 0) {
                        currentBrightness = gatewayItem.socketConnect.NODES.get(0).brightness;
                        brightnessAndColorTemperature.setBrightness(currentBrightness);
                    }
                } else {
                    currentBrightness = gatewayItem.socketConnect.NODES.get(0).brightness;
                    brightnessAndColorTemperature.setBrightness(currentBrightness);
                }
            }
            if (colorTemperaturePress) {
            } else {
                currentCt = gatewayItem.socketConnect.NODES.get(0).ct;
                brightnessAndColorTemperature.setTemperature(currentCt);
            }
        });
        // Updates the power icon with the value just read. setPower posts its own UI update.
        setPower(power);
    }

    private void setPower(int newPower) {
        // An active alert-light or night-light event keeps the pressed power icon, whatever the
        // power value.
        if (gatewayItem.mEventLightON) {
            runOnUiThread(() -> imgLightPower.setImageResource(R.drawable.cl_power_press));
        } else if (gatewayItem.mNightLight) {
            runOnUiThread(() -> imgLightPower.setImageResource(R.drawable.cl_power_press));
        } else {
            if (newPower == 1) {
                runOnUiThread(() -> imgLightPower.setImageResource(R.drawable.cl_power_press));
            } else {
                runOnUiThread(() -> imgLightPower.setImageResource(R.drawable.cl_power));
            }
        }
    }

    private void hideLightSetting() {
        showFloatView = false;
        runOnUiThread(() -> {
            layoutFloatView.setVisibility(View.INVISIBLE);
            iconSetVisibility(View.VISIBLE);
        });
    }

    /**
     * Hardware other than "Z" toggles the view-mode and orientation buttons. While lens direction
     * 1 is active the view-mode button is not touched, so it stays hidden. "Z" hardware toggles
     * only the IR button.
     */
    private void iconSetVisibility(int visibility) {
        runOnUiThread(() -> {
            if (!HWVER.equals("Z")) {
                if (eBEE_gateway.mLen_V_Direct != 1) {
                    imgViewMode.setVisibility(visibility);
                }
                imgScreenOrientation.setVisibility(visibility);
            } else {
                imgIR.setVisibility(visibility);
            }
        });
    }

    private void setOnChangedListener() {
        // Slider moves mark the bar as being pressed so refreshes do not overwrite it. During pair
        // or OTA mode they show the warning instead of sending a command.
        onChangedListener = new BrightnessAndColorTemperature.OnChangedListener() {
            @Override
            public void brightnessChanged(int brightness) {
                brightnessPress = true;
                currentBrightness = brightness;
                if (eBEE_gateway.mIsPairMode) {
                    showInPairModeConfig();
                } else if (eBEE_gateway.mIsOTAMode) {
                    showInOTAModeConfig();
                } else {
                    updateBrightness(brightness);
                }
            }

            @Override
            public void temperatureChanged(int temperature) {
                colorTemperaturePress = true;
                currentCt = temperature;
                if (eBEE_gateway.mIsPairMode) {
                    showInPairModeConfig();
                } else if (eBEE_gateway.mIsOTAMode) {
                    showInOTAModeConfig();
                } else {
                    updateCT(temperature);
                }
            }
        };
    }

    /**
     * When the light is off it is powered on first, and the brightness follows 1 s later so the
     * node receives the two commands in that order.
     */
    private void updateBrightness(int brightness) {
        gatewayItem.mPower = power;
        if (gatewayItem.mPower == 0) {
            gatewayItem.socketConnect.setNodePOW(meshId, true);
            setPowerProcess(true);
            handler.postDelayed(() -> gatewayItem.socketConnect.setNodeLUX(meshId, brightness), 1000);
        } else {
            gatewayItem.socketConnect.setNodeLUX(meshId, brightness);
        }
    }

    private void updateCT(int temperature) {
        gatewayItem.mPower = power;
        if (gatewayItem.mPower == 0) {
            gatewayItem.socketConnect.setNodePOW(meshId, true);
            setPowerProcess(true);
            handler.postDelayed(() -> gatewayItem.socketConnect.setNodeCT(meshId, temperature), 1000);
        } else {
            gatewayItem.socketConnect.setNodeCT(meshId, temperature);
        }
    }

    /**
     * Transitional power icon while a command is in flight: cl_power_change after turning on and
     * cl_power_press_change after turning off.
     */
    private void setPowerProcess(boolean isChange) {
        if (isChange) {
            runOnUiThread(() -> imgLightPower.setImageResource(R.drawable.cl_power_change));
        } else {
            runOnUiThread(() -> imgLightPower.setImageResource(R.drawable.cl_power_press_change));
        }
    }

    private void setTouchEventListener() {
        // The two reset runnables are created on the first event and reused, so removeCallbacks
        // always targets the same instance.
        touchEventListener = event -> {
            if (pressBrRunnable == null) {
                pressBrRunnable = () -> {
                    brightnessPress = false;
                };
            }
            if (pressCtRunnable == null) {
                pressCtRunnable = () -> {
                    colorTemperaturePress = false;
                };
            }
            // A press marks the bar as held. Release clears the mark after 2 s, so late node
            // updates do not make the slider jump. A new press within those 2 s cancels the
            // pending clear.
            switch (event) {
                case BRIGHTNESS_BAR_DOWN:
                    handler.removeCallbacks(pressBrRunnable);
                    brightnessPress = true;
                    break;
                case BRIGHTNESS_BAR_UP:
                    handler.postDelayed(pressBrRunnable, 2000);
                    break;
                case TEMPERATURE_BAR_DOWN:
                    handler.removeCallbacks(pressCtRunnable);
                    colorTemperaturePress = true;
                    break;
                case TEMPERATURE_BAR_UP:
                    handler.postDelayed(pressCtRunnable, 2000);
                    break;
            }
        };
    }

    /**
     * Cycles IR mode 0 → 1 → 2 → 0. The icon changes only when parseIRInfo reads the reply. Values
     * outside 0 to 2 still set irClick but send nothing.
     */
    private void setIRStatus(int irstatus) {
        if (!irClick) {
            irClick = true;
            switch (irstatus) {
                case 0:
                    setIR(1);
                    break;
                case 1:
                    setIR(2);
                    break;
                case 2:
                    setIR(0);
                    break;
            }
        }
    }

    /**
     * Any value other than 0, 1 or 2 leaves irStatus and the icon unchanged.
     */
    private void setIRChange(int irstatus) {
        switch (irstatus) {
            case 0:
                irStatus = 0;
                runOnUiThread(() -> imgIR.setImageResource(R.drawable.ir_auto_orange));
                break;
            case 1:
                irStatus = 1;
                runOnUiThread(() -> imgIR.setImageResource(R.drawable.ir_light));
                break;
            case 2:
                irStatus = 2;
                runOnUiThread(() -> imgIR.setImageResource(R.drawable.ir_day));
                break;
        }
    }

    /**
     * Posts the IR mode to config.cgi. The eight ir_led/ir_cut fields are always sent with the
     * fixed values shown. The reply is routed through irClick to parseIRInfo.
     */
    private void setIR(int mode) {
        String url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/config.cgi";
        String data = "{\"force_day_night_mode\":" + mode + "," +
                "\"ir_led_w_light_on\":" + 4 + "," +
                "\"ir_led_w_light_off\":" + 7 + "," +
                "\"ir_led_wo_light_on\":" + 4 + "," +
                "\"ir_led_wo_light_off\":" + 7 + "," +
                "\"ir_cut_w_light_on\":" + 4 + "," +
                "\"ir_cut_w_light_off\":" + 7 + "," +
                "\"ir_cut_wo_light_on\":" + 4 + "," +
                "\"ir_cut_wo_light_off\":" + 7 + "}";
        eBEE_gateway.webAPIDigest.requestCommand(url, data, getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * Sends the lens direction only if no earlier direction request is still pending.
     * sendViewDirect is cleared when ebee_notifyChange gets cmd 3 or 6.
     */
    private void setViewDirect(int value) {
        if (!sendViewDirect) {
            String url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/config.cgi";
            String data = "{\"len_v_direct\":" + value + "}";
            sendViewDirect = true;
            eBEE_gateway.webAPIDigest.requestCommand(url, data, getResources().getInteger(R.integer.retry_connect));
        }
    }

    private void initViewLand() {
        gatewayNameLand = findViewById(R.id.gateway_name_land);
        gatewayNameLand.setOnClickListener(this);
        imgBackLand = findViewById(R.id.image_back_land);
        imgBackLand.setOnClickListener(this);
        imgLightLand = findViewById(R.id.image_light_land);
        imgLightLand.setOnClickListener(this);
        imgMicLand = findViewById(R.id.image_mic_land);
        imgMicLand.setOnClickListener(this);
        imgCameraLand = findViewById(R.id.image_camera_land);
        imgCameraLand.setOnClickListener(this);
        imgVideoLand = findViewById(R.id.image_video_land);
        imgVideoLand.setOnClickListener(this);
        imgVideoLand.setOnTouchListener(this);
        imgSoundLand = findViewById(R.id.image_sound_land);
        imgSoundLand.setOnClickListener(this);
        imgSoundLand.setOnTouchListener(this);
        layoutButtonLand = findViewById(R.id.layout_icon_button_land);
        timeTxvLand = findViewById(R.id.time_txv_land);
    }

    /**
     * Switches to landscape: the landscape bar, time text and title are shown, the portrait bars
     * are hidden and the window goes fullscreen. An addRule value of -1 (RelativeLayout.TRUE)
     * turns a rule on, and 0 turns it off.
     */
    private void landViewChange() {
        orientation = LANDSCAPE;
        runOnUiThread(() -> {
            RelativeLayout.LayoutParams viewModeParams = (RelativeLayout.LayoutParams)imgViewMode.getLayoutParams();
            // Anchors the view-mode button and the light panel to the bottom edge, since the
            // portrait button bar is gone.
            viewModeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            imgViewMode.setLayoutParams(viewModeParams);
            RelativeLayout.LayoutParams floatViewParams = (RelativeLayout.LayoutParams) layoutFloatView.getLayoutParams();
            floatViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            layoutFloatView.setLayoutParams(floatViewParams);
            RelativeLayout.LayoutParams timeTxvParams = (RelativeLayout.LayoutParams)mediaTxv.getLayoutParams();
            timeTxvParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            mediaTxv.setLayoutParams(timeTxvParams);
            layoutButtonLand.setVisibility(View.VISIBLE);
            timeTxvLand.setVisibility(View.VISIBLE);
            gatewayNameLand.setVisibility(View.VISIBLE);
            imgBackLand.setVisibility(View.VISIBLE);
            layoutLabel.setVisibility(View.GONE);
            timeTxv.setVisibility(View.GONE);
            layoutButton.setVisibility(View.GONE);
            if (HWVER.equals("Z")) {
                RelativeLayout.LayoutParams fragParams = (RelativeLayout.LayoutParams)fragment.getLayoutParams();
                fragParams.removeRule(RelativeLayout.ABOVE);
                fragParams.removeRule(RelativeLayout.BELOW);
                fragParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                fragParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                fragment.setLayoutParams(fragParams);
                RelativeLayout.LayoutParams imgIRParams = (RelativeLayout.LayoutParams)imgIR.getLayoutParams();
                imgIRParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                imgIR.setLayoutParams(imgIRParams);
            }
            RelativeLayout.LayoutParams imgScreenOrientationParams = (RelativeLayout.LayoutParams)imgScreenOrientation.getLayoutParams();
            imgScreenOrientationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            imgScreenOrientationParams.addRule(RelativeLayout.LEFT_OF, R.id.layout_icon_button_land);
            imgScreenOrientationParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            imgScreenOrientation.setLayoutParams(imgScreenOrientationParams);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The fragment is resized only during a handled rotation, when orientationChange is
            // false. The delayed re-run from orientationRunnable skips this step.
            if (!orientationChange) {
                BltcFisheyeFragment.getInstance().orientationChange(landWidth, landHeight, LANDSCAPE);
            }
        });
    }

    /**
     * Mirror of landViewChange for portrait: the portrait bars come back, the landscape widgets
     * are hidden, the bottom anchors are removed and fullscreen is cleared. "Z" hardware puts the
     * video between the label bar and the button bar.
     */
    private void ViewChange() {
        orientation = PORTRAIT;
        runOnUiThread(() -> {
            RelativeLayout.LayoutParams viewModeParams = (RelativeLayout.LayoutParams)imgViewMode.getLayoutParams();
            viewModeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            imgViewMode.setLayoutParams(viewModeParams);
            RelativeLayout.LayoutParams screenParams = (RelativeLayout.LayoutParams)imgScreenOrientation.getLayoutParams();
            screenParams.removeRule(RelativeLayout.LEFT_OF);
            screenParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            screenParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            imgScreenOrientation.setLayoutParams(screenParams);
            RelativeLayout.LayoutParams floatViewParams = (RelativeLayout.LayoutParams) layoutFloatView.getLayoutParams();
            floatViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            layoutFloatView.setLayoutParams(floatViewParams);
            RelativeLayout.LayoutParams timeTxvParams = (RelativeLayout.LayoutParams)mediaTxv.getLayoutParams();
            timeTxvParams.addRule(RelativeLayout.ALIGN_PARENT_END, -1);
            mediaTxv.setLayoutParams(timeTxvParams);
            layoutButtonLand.setVisibility(View.GONE);
            timeTxvLand.setVisibility(View.GONE);
            gatewayNameLand.setVisibility(View.GONE);
            imgBackLand.setVisibility(View.GONE);
            layoutLabel.setVisibility(View.VISIBLE);
            timeTxv.setVisibility(View.VISIBLE);
            layoutButton.setVisibility(View.VISIBLE);
            if (HWVER.equals("Z")) {
                RelativeLayout.LayoutParams fragParams = (RelativeLayout.LayoutParams) fragment.getLayoutParams();
                fragParams.addRule(RelativeLayout.ABOVE, R.id.layout_icon_button);
                fragParams.addRule(RelativeLayout.BELOW, R.id.layout_label);
                fragParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                fragParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                fragment.setLayoutParams(fragParams);
                RelativeLayout.LayoutParams imgIRParams = (RelativeLayout.LayoutParams)imgIR.getLayoutParams();
                imgIRParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                imgIR.setLayoutParams(imgIRParams);
            }
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Portrait resizing uses the measured portrait area, width × height, rather than the
            // full landscape size.
            if (!orientationChange) {
                BltcFisheyeFragment.getInstance().orientationChange(width, height, PORTRAIT);
            }
        });
    }
}
