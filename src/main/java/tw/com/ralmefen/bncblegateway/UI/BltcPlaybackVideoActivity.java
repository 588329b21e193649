/*
 * Plays one recorded video file from a gateway inside a fisheye video fragment, with portrait and
 * landscape control layouts, a seek bar, pause and sound toggles, and view-mode and lens-direction
 * popup menus. Startup runs onCreate, then onStart and onResume, and resume() builds a loopback
 * stream URL from the intent's FILEPATH and the gateway credentials and hands it to the fragment.
 * A 500 ms polling runnable (timerRun) reads the player state and drives the busy dialog, elapsed
 * time, wall-clock time and seek bar. P2P callbacks save the playback position when the link
 * drops, and seek back to it when the link resumes or a port reopens. Static flags (voice,
 * orientationChange, busyCnt, showDialogCnt) persist across instances of this activity.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenribex.sdk.FisheyeSDK;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.kareluo.ui.OptionMenu;
import me.kareluo.ui.PopupMenuView;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEFragmentActivity;
import tw.com.ralmefen.bncblegateway.Fragment.BltcVideoFragment;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.View.BltcVideoRenderer;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIDigest;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.bncblegateway.model.VerticalSeekBar;

/**
 * Activity that listens for its own control clicks and for the portrait SeekBar; the vertical
 * landscape seek bar gets an inline listener in initialView.
 */
public class BltcPlaybackVideoActivity extends Bltc_eBEEFragmentActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final int PLAYBACK_DISCONNECT = 999999;
    private Context mContext;

    /**
     * Built lazily on the first configuration change, then reused. It re-enables sensor rotation
     * and reapplies the layout for whatever orientation is current when it fires.
     */
    private Runnable orientationRunnable;
    /**
     * Static gate for the rotation handling in onConfigurationChanged. initialView sets it true. A
     * rotation clears it and locks the orientation, and orientationRunnable sets it true again 3.5
     * s later. While it is false, landViewChange and ViewChange also resize the fragment.
     */
    private static boolean orientationChange;

    private RelativeLayout layoutLabel;
    private RelativeLayout layoutButton;
    private RelativeLayout layoutBottom;

    private RelativeLayout layoutButtonLand;
    private RelativeLayout layoutBottomLand;
    private TextView gatewayNameLand;
    private TextView timeTxvLand;
    private ImageView imgSoundLand;
    private ImageView pauseBtnLand;
    private TextView timeProgressRateLand;
    private TextView totalTimeLand;
    private ImageView imgBackLand;

    private TextView gatewayName;
    private TextView timeTxv;
    private ImageView pauseBtn;
    private ImageView imgViewMode;
    private ImageView imgScreenOrientation;
    private ImageView imgSound;
    private TextView totalTime;
    private TextView mediaTxv;
    private SeekBar timeProgress;
    private VerticalSeekBar timeProgressVertical;
    private TextView timeProgressRate;
    private static boolean voice;

    // view change
    private int width, height;
    /**
     * Video area sizes in pixels. width/height are for the portrait layout and
     * landWidth/landHeight for the landscape layout. viewOrientation computes both pairs once,
     * whatever the current orientation.
     */
    private int landWidth, landHeight;

    private static boolean stopMedia;

    private PopupMenuView mViewModeMenu;
    private PopupMenuView mScreenOrientationMenu;

    private GatewayItem gatewayItem;

    /**
     * isPause mirrors the play/pause icon. isEnded is set when the player reports the ended state,
     * so the next play or seek reloads the stream instead of seeking.
     */
    private boolean isPause, isEnded;
    private boolean firstPlaying;
    /**
     * Static busy-dialog counter. busyShow only raises it from 0 to 1, so at most one show is
     * outstanding, and busyDismiss only lowers it while it is above 0.
     */
    private static int busyCnt;
    private BltcBusyDialog busyDialog;

    private BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage dialogMessage;

    /**
     * Must be 0 for busyShow to display the busy dialog; initialView resets it to 0.
     */
    private static int showDialogCnt;

    /**
     * Seek target in ms, taken from the seek bar. After the stream reloads from the ended state,
     * timerRun seeks to it once playback starts.
     */
    private long msTimeProgress;
    /**
     * Current player position in ms, refreshed on each playing tick. getCurrentTime adds it to the
     * file's start time.
     */
    private long msTime;
    /**
     * Media length in ms, rounded up to a whole second. While it is 0, the seek bar is not updated
     * and a seek maps to position 0.
     */
    private long msLongTime;
    /**
     * Player position saved when the activity stops or the P2P link pauses, disconnects or errors.
     * It is restored by ebee_p2p_resume and ebee_open_port.
     */
    private long pauseTime;
    private Handler handler, handlerTimer;
    private boolean timeProgressPress;
    private String stream_url;

    /**
     * Recording start time in seconds since the epoch, parsed from the file name. It stays at its
     * previous value (0 at first) if parsing fails.
     */
    private long fileUnixTime;

    /**
     * Snapshot of eBEEApplication.runDisconnect taken in onStart. When true, onResume skips
     * starting playback and the ended state does not show the damaged-file dialog.
     */
    private boolean run_disconnect;
    /**
     * One-shot latch for setViewDirect. After the first request is sent, later calls in this
     * activity send nothing.
     */
    private boolean sendViewDirect;

    /**
     * initialView must run first, because it sets mContext and binds the layouts that
     * viewOrientation measures and the dialogs need. The menus are built here, before onResume
     * calls resume(), which checks their items. The busy dialog shown at the end is dismissed
     * after 5 s whatever happens, and the polling timer may dismiss it sooner.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_playback_video);

        initialView();

        viewOrientation();

        // View-mode popup. The items map to modes 1, 2, 4, 5 and 6, which are stored on the shared
        // gateway item and pushed to the fragment.
        mViewModeMenu = new PopupMenuView(this, R.menu.view_mode_menu, new MenuBuilder(this));
        mViewModeMenu.setOnMenuClickListener(new PopupMenuView.OnMenuClickListener() {
            @Override
            public boolean onMenuClick(int position, OptionMenu menu) {

                // All items are unchecked first, so that only the clicked position ends up
                // checked.
                for (int i = 0; i < mViewModeMenu.getMenuItems().size(); i++) {
                    mViewModeMenu.getMenuItems().get(i).setChecked(false);
                }

                switch (menu.getId()) {
                    case R.id.icon_360_off:
                        eBEE_gateway.mViewMode = 1;
                        BltcVideoFragment.getInstance().setPlayMode(1);
                        break;
                    case R.id.icon_360_2_off:
                        eBEE_gateway.mViewMode = 2;
                        BltcVideoFragment.getInstance().setPlayMode(2);
                        break;
                    case R.id.icon_360_circle_off:
                        eBEE_gateway.mViewMode = 4;
                        BltcVideoFragment.getInstance().setPlayMode(4);
                        break;
                    case R.id.icon_360_4_off:
                        eBEE_gateway.mViewMode = 5;
                        BltcVideoFragment.getInstance().setPlayMode(5);
                        break;
                    case R.id.icon_360_all_off:
                        eBEE_gateway.mViewMode = 6;
                        BltcVideoFragment.getInstance().setPlayMode(6);
                        break;
                }

                mViewModeMenu.getMenuItems().get(position).setChecked(true);

                mViewModeMenu.dismiss();
                return false;
            }
        });
        mViewModeMenu.setOrientation(LinearLayout.VERTICAL);

        // Lens-direction popup. Its positions 0, 1 and 2 become mLen_V_Direct values 0, 1 and 2.
        // Position 1 forces play mode 7 and hides the view-mode button. Positions 0 and 2 set
        // camera view 0 or 1.
        mScreenOrientationMenu = new PopupMenuView(this, R.menu.screen_orientation_menu,
                new MenuBuilder(this));
        mScreenOrientationMenu.setOnMenuClickListener(new PopupMenuView.OnMenuClickListener() {
            @Override
            public boolean onMenuClick(int position, OptionMenu menu) {

                // The view-mode button is hidden up front and shown again only by the branches
                // that keep a normal view mode.
                imgViewMode.setVisibility(View.INVISIBLE);

                for (int i = 0; i < mScreenOrientationMenu.getMenuItems().size(); i++) {
                    mScreenOrientationMenu.getMenuItems().get(i).setChecked(false);
                }

                switch (position) {
                    case 0:

                        // The config request goes out only when the direction actually changes. It
                        // is also gated once more by the sendViewDirect latch.
                        if (eBEE_gateway.mLen_V_Direct != 0) {
                            setViewDirect(0);
                        }

                        menu.setChecked(true);
                        eBEE_gateway.mLen_V_Direct = 0;
                        BltcVideoFragment.getInstance().setCameraView(0);

                        imgViewMode.setVisibility(View.VISIBLE);

                        // Leaving mode 7 falls back to mode 1. Item 4 of the view-mode menu is
                        // checked to match, the same item resume() checks for mode 1.
                        if (eBEE_gateway.mViewMode == 7) {
                            BltcVideoFragment.getInstance().setPlayMode(1);
                            eBEE_gateway.mViewMode = 1;

                            mViewModeMenu.getMenuItems().get(4).setChecked(true);
                        }

                        break;
                    case 1:
                        // For this direction the change test uses mViewMode rather than
                        // mLen_V_Direct, so a request is sent whenever mode 7 is not already
                        // active.
                        if (eBEE_gateway.mViewMode != 7) {
                            setViewDirect(1);
                        }

                        menu.setChecked(true);
                        eBEE_gateway.mViewMode = 7;
                        eBEE_gateway.mLen_V_Direct = 1;
                        BltcVideoFragment.getInstance().setPlayMode(7);

                        for (int i = 0; i < mViewModeMenu.getMenuItems().size(); i++) {
                            mViewModeMenu.getMenuItems().get(i).setChecked(false);
                        }

                        imgViewMode.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        if (eBEE_gateway.mLen_V_Direct != 2) {
                            setViewDirect(2);
                        }

                        menu.setChecked(true);
                        eBEE_gateway.mLen_V_Direct = 2;
                        BltcVideoFragment.getInstance().setCameraView(1);

                        imgViewMode.setVisibility(View.VISIBLE);

                        if (eBEE_gateway.mViewMode == 7) {
                            BltcVideoFragment.getInstance().setPlayMode(1);
                            eBEE_gateway.mViewMode = 1;
                            mViewModeMenu.getMenuItems().get(4).setChecked(true);
                        }
                        break;
                }

                mScreenOrientationMenu.dismiss();
                return false;
            }
        });
        mScreenOrientationMenu.setOrientation(LinearLayout.VERTICAL);

        // handler runs UI and teardown tasks, and handlerTimer carries only the timerRun polling
        // chain. Keeping them apart lets startTimer and onStop remove the polling without touching
        // other posts.
        handler = new Handler();
        handlerTimer = new Handler();
        msTime = 0;
        dialogConfirm = new BltcDialogConfirm(mContext);
        setDialogConfirm();
        dialogMessage = new BltcDialogMessage(mContext);
        busyDialog = new BltcBusyDialog(mContext);

        // The busy dialog stays up at most 5 s from here, through the delayed busyDismiss below.
        busyShow();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                busyDismiss();
            }
        }, 5000);
    }

    /**
     * Derives both the portrait and the landscape video sizes from the display, by swapping
     * display width and height when needed. It then applies the layout for the current
     * orientation. Because initialView left orientationChange true, the fragment is not resized
     * here.
     */
    private void viewOrientation() {
        int statusBarHeight;
        // Status bar height is looked up by resource name. It falls back to 0 when the platform
        // has no such dimension, so the portrait height is then not reduced for it.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        } else {
            statusBarHeight = 0;
        }

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // In landscape the display's height is the short side. Portrait width takes the display
        // height, and portrait height takes the display width minus the bottom bar, the label bar
        // and the status bar.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landHeight = windowManager.getDefaultDisplay().getHeight();
            landWidth = windowManager.getDefaultDisplay().getWidth()
                    - layoutBottomLand.getLayoutParams().width;
            // Example: on a 2000x1000 landscape display with a 100 px bottom bar, an 80 px label
            // and a 60 px status bar, width is 1000 and height is 2000-100-80-60 = 1760.
            width = windowManager.getDefaultDisplay().getHeight();
            height = windowManager.getDefaultDisplay().getWidth()
                    - layoutBottom.getLayoutParams().height
                    - layoutLabel.getLayoutParams().height - statusBarHeight;
            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName()
                    + " width: " + width + ", height: " + height + ", result: "
                    + statusBarHeight);
            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName()
                    + " landWidth: " + landWidth + ", landHeight: "
                    + landHeight);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View decorView = getWindow().getDecorView();
                    // Hide the status bar.
                    int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            });

            // Switches to the landscape control set. The fullscreen flags are also applied there.
            landViewChange();
        } else {
            // In portrait the portrait size comes straight from the display. The landscape width
            // is the display height minus the width of the side control panel.
            width = windowManager.getDefaultDisplay().getWidth();
            height = windowManager.getDefaultDisplay().getHeight()
                    - layoutBottom.getLayoutParams().height
                    - layoutLabel.getLayoutParams().height - statusBarHeight;
            landWidth = windowManager.getDefaultDisplay().getHeight()
                    - layoutBottomLand.getLayoutParams().width;
            landHeight = windowManager.getDefaultDisplay().getWidth();
            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName()
                    + " width: " + width + ", height: " + height + ", result: "
                    + statusBarHeight);
            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName()
                    + " landWidth: " + landWidth + ", landHeight: "
                    + landHeight);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View decorView = getWindow().getDecorView();
                    // Show the status bar.
                    int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            });

            // Shows the portrait control set and the status bar.
            ViewChange();
        }
    }

    /**
     * Does nothing if the fisheye SDK has not been initialised or no gateway is selected. On
     * Android 8.0 and later it finishes at once if the app is flagged as being in the background.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!FisheyeSDK.isInitialize() || eBEE_gateway == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (eBEEApplication.isBackstage) {
                finish();
            }
        }
        // Captured here so that onResume and timerRun see a stable value for this start.
        run_disconnect = eBEEApplication.runDisconnect;
    }

    /**
     * Playback starts only when a gateway with a web API client exists and no disconnect is in
     * progress.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The early return leaves the stream unset. Playback then begins when ebee_open_port fires
        // for this gateway.
        if (run_disconnect || eBEE_gateway == null
                || eBEE_gateway.webAPIDigest == null) {
            return;
        }

        resume();
    }

    @Override
    protected void ebee_network_disconnect() {

    }

    /**
     * Reacts to a P2P port opening, but only for the gateway this activity plays. It waits 500 ms,
     * rebuilds the file time and stream URL as resume() does, then loads the stream. It seeks to
     * the saved pauseTime, restarts polling and shows the busy dialog until timerRun sees
     * playback.
     */
    @Override
    protected void ebee_open_port(P2P_Port p2PPort) {
        super.ebee_open_port(p2PPort);
        // Ports opened for any other gateway are ignored.
        if (!p2PPort.did.equals(eBEE_gateway.mDID)) {
            return;
        }

        handler.postDelayed(() -> {
            gatewayItem = eBEE_gateway;

            // FILEPATH must have at least eight "/" segments. The eighth must start with eight
            // date digits, one separator character and six time digits, or substring throws.
            String playdata = getIntent().getStringExtra("FILEPATH");
            // Example: a name shaped YYYYMMDD?HHMMSS gives year chars 0-3, month 4-5, day 6-7, and
            // hour, minute and second from chars 9-14. The character at index 8 is skipped.
            String file = playdata.split("/")[7];
            String year = file.substring(0, 4);
            String month = file.substring(4, 6);
            String day = file.substring(6, 8);
            String hour = file.substring(9, 11);
            String minute = file.substring(11, 13);
            String second = file.substring(13, 15);

            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss");
            String filetime = year + "/" + month + "/" + day + " " + hour + ":"
                    + minute + ":" + second;

            // Parsed in the device's default time zone. On a ParseException fileUnixTime keeps its
            // previous value, so the wall-clock display counts from that value instead.
            try {
                Date date = dateFormat.parse(filetime);
                fileUnixTime = date.getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // MD5 of "username:media:password" stands in for the password in the URL's user-info
            // part.
            String passwordDigest = WebAPIDigest.md5(
                    gatewayItem.getUserName() + ":" + "media" + ":"
                            + gatewayItem.mPassword);

            // The stream URL points at the loopback address on the gateway item's local port, with
            // the file path from the intent appended.
            stream_url = "http://" + gatewayItem.getUserName()
                    + ":" + passwordDigest + "@127.0.0.1:"
                    + gatewayItem.mLocalPort + playdata;

            BltcVideoFragment.getInstance().setPlayView(stream_url);
            // Seeks to the position saved before the port dropped. It is 0 when nothing was saved.
            BltcVideoFragment.getInstance().setMediaPlayerTime(pauseTime);
            startTimer();
            busyShow();
        }, 500);
    }

    /**
     * Starts playback for the intent's file. It resets the gateway item's view mode, parses the
     * recording start time, shows the title and time, and builds the stream URL passed to the
     * fragment with the view mode. It then syncs the view-mode and lens-direction menus. The
     * polling timer starts first, so it is already ticking when the media appears.
     */
    private void resume() {
        gatewayItem = eBEE_gateway;

        startTimer();

        // gatewayItem and eBEE_gateway refer to the same object here, so this also sets the mode
        // read by the switch below.
        gatewayItem.mViewMode = 1;

        String playdata = getIntent().getStringExtra("FILEPATH");
        String file = playdata.split("/")[7];
        String year = file.substring(0, 4);
        String month = file.substring(4, 6);
        String day = file.substring(6, 8);
        String hour = file.substring(9, 11);
        String minute = file.substring(11, 13);
        String second = file.substring(13, 15);

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");
        String filetime = year + "/" + month + "/" + day + " " + hour + ":"
                + minute + ":" + second;

        try {
            Date date = dateFormat.parse(filetime);
            fileUnixTime = date.getTime() / 1000;
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        // msTime is 0 on the first start, so this shows the recording's start time.
        String currentTime = getCurrentTime();
        runOnUiThread(() -> {
            timeTxv.setText(currentTime);
            timeTxvLand.setText(currentTime);
        });

        String passwordDigest = WebAPIDigest.md5(
                gatewayItem.getUserName() + ":" + "media" + ":"
                        + gatewayItem.mPassword);

        stream_url = "http://" + gatewayItem.getUserName()
                + ":" + passwordDigest + "@127.0.0.1:"
                + gatewayItem.mLocalPort + playdata;

        // Loads the stream with the current view mode. Sound is recorded as off on the gateway
        // item, while actual volume follows the static voice flag through timerRun.
        BltcVideoFragment.setMedia(stream_url, gatewayItem.mViewMode);
        gatewayItem.mVoice = false;
        gatewayItem.mPower = 0;
        String title = getIntent().getStringExtra("FILENAME");
        runOnUiThread(() -> {
            gatewayName.setText(title);
            gatewayNameLand.setText(title);
        });

        // Menu positions do not follow the mode numbers. Mode 1 is item 4, mode 2 item 1, mode 4
        // item 3, mode 5 item 0 and mode 6 item 2.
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

        // Applied last, because it may override the view mode just set, for example to 7 when the
        // lens direction is 1.
        setViewScreenOrientation(eBEE_gateway.mLen_V_Direct);
    }

    /**
     * Pushes the stored lens direction to the fragment and makes the lens-direction menu and the
     * view-mode state agree with it. Directions 0 and 2 reset the view mode to 1 with camera view
     * 0 or 1. Direction 1 selects play mode 7, unchecks every view-mode item and hides the
     * view-mode button. Any other value leaves all direction items unchecked.
     */
    private void setViewScreenOrientation(int len_v_direct) {
        BltcVideoFragment.getInstance().setOrientation(len_v_direct);

        for (int i = 0; i < mScreenOrientationMenu.getMenuItems().size(); i++) {
            mScreenOrientationMenu.getMenuItems().get(i).setChecked(false);
        }

        switch (len_v_direct) {
            case 0:
                mScreenOrientationMenu.getMenuItems().get(0).setChecked(true);
                BltcVideoFragment.getInstance().setCameraView(0);
                BltcVideoFragment.getInstance().setPlayMode(1);
                eBEE_gateway.mViewMode = 1;

                imgViewMode.setVisibility(View.VISIBLE);

                break;
            case 1:
                mScreenOrientationMenu.getMenuItems().get(1).setChecked(true);
                BltcVideoFragment.getInstance().setPlayMode(7);

                for (int i = 0; i < mViewModeMenu.getMenuItems().size(); i++) {
                    mViewModeMenu.getMenuItems().get(i).setChecked(false);
                }

                eBEE_gateway.mViewMode = 7;

                imgViewMode.setVisibility(View.INVISIBLE);

                break;
            case 2:
                mScreenOrientationMenu.getMenuItems().get(2).setChecked(true);
                BltcVideoFragment.getInstance().setCameraView(1);
                BltcVideoFragment.getInstance().setPlayMode(1);
                eBEE_gateway.mViewMode = 1;

                imgViewMode.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * On a P2P pause for this gateway, the position is saved and the player stopped, so
     * ebee_p2p_resume can seek back. It is ignored before resume() has set gatewayItem.
     */
    @Override
    protected void ebee_p2p_pause(String DID, int Second) {
        super.ebee_p2p_pause(DID, Second);
        if (gatewayItem == null || !DID.equals(gatewayItem.mDID)) {
            return;
        }

        pauseTime = BltcVideoFragment.getInstance().getMediaPlayerTime();
        BltcVideoFragment.getInstance().setMediaPlayerStop();
    }

    /**
     * A disconnect pauses rather than stops the player, after saving the position the same way.
     */
    @Override
    protected void ebee_p2p_disconnect(String DID, int Second) {
        super.ebee_p2p_disconnect(DID, Second);
        if (gatewayItem == null || !DID.equals(gatewayItem.mDID)) {
            return;
        }

        pauseTime = BltcVideoFragment.getInstance().getMediaPlayerTime();
        BltcVideoFragment.getInstance().setMediaPlayerPause();
    }

    /**
     * A connection error saves the position and stops the player, as a pause does.
     */
    @Override
    protected void ebee_p2p_connect_error(String DID, int Second) {
        super.ebee_p2p_connect_error(DID, Second);
        if (gatewayItem == null || !DID.equals(gatewayItem.mDID)) {
            return;
        }

        pauseTime = BltcVideoFragment.getInstance().getMediaPlayerTime();
        BltcVideoFragment.getInstance().setMediaPlayerStop();
    }

    /**
     * Restarts the player and seeks to the saved position. It then restarts polling and shows the
     * busy dialog, which timerRun dismisses once the state is playing.
     */
    @Override
    protected void ebee_p2p_resume(P2P_Port p2PPort) {
        super.ebee_p2p_resume(p2PPort);
        if (gatewayItem == null || !p2PPort.did.equals(gatewayItem.mDID)) {
            return;
        }

        BltcVideoFragment.getInstance().setMediaPlayerPlay();
        // Play is issued before the seek, so the seek acts on a running player.
        BltcVideoFragment.getInstance().setMediaPlayerTime(pauseTime);
        startTimer();
        busyShow();
    }

    /**
     * Wall-clock time of the current frame: recording start in ms plus the player position.
     * Example: a start of 1000 s and msTime 2500 format the instant at 1,002,500 ms.
     */
    private String getCurrentTime() {
        long startTime = fileUnixTime * 1000;
        return currentTimeParse(startTime + msTime);
    }

    /**
     * Formats an epoch-millisecond instant as yyyy/MM/dd HH:mm:ss in the default time zone.
     */
    private static String currentTimeParse(long ms) {
        Date date = new Date(ms);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        return simpleDateFormat.format(date);
    }

    /**
     * Formats a duration in ms as mm:ss, zero-padded. Hours and days are computed but not printed,
     * so minutes only count within the hour. Example: 125000 ms gives "02:05", and 3723000 ms (1 h
     * 2 min 3 s) gives "02:03".
     */
    public static String timeParse(long duration) {
        Integer ms_per_second = 1000;
        Integer ms_per_minute = ms_per_second * 60;
        Integer ms_per_hour = ms_per_minute * 60;
        Integer ms_per_day = ms_per_hour * 24;
        // Each unit is taken from what remains after the larger units are removed.
        Long days = duration / ms_per_day;
        Long hours = (duration - (days * ms_per_day)) / ms_per_hour;
        long minutes = (duration - (days * ms_per_day) - (hours * ms_per_hour))
                / ms_per_minute;
        Long seconds = (duration - (days * ms_per_day) - (hours * ms_per_hour)
                - (minutes * ms_per_minute))
                / ms_per_second;
        String time = "";

        // Each field is padded to two digits when below 10, for example 5 seconds becomes "05".
        if (minutes < 10) {
            time = time + "0";
        }

        time = time + minutes + ":";

        if (seconds < 10) {
            time = time + "0";
        }

        time = time + seconds;
        return time;
    }

    /**
     * Sets up the confirm dialog's title and buttons. Both buttons only dismiss it.
     */
    public void setDialogConfirm() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getString(R.string.ebee_alert_connect_confirm),
                getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
    }

    /**
     * Busy and message dialogs are dismissed before the player is released, so no dialog outlives
     * the window.
     */
    @Override
    protected void onDestroy() {
        busyDismiss();

        runOnUiThread(() -> {
            dialogConfirm.dismiss();
            dialogMessage.dismiss();
        });

        BltcVideoFragment.getInstance().release();
        // viewDestory is posted rather than called, so it runs after release() and after any tasks
        // already queued on handler.
        handler.post(() -> BltcVideoFragment.getInstance().viewDestory());

        super.onDestroy();
    }

    /**
     * Stops polling and saves the position for a later resume. The player is stopped only if media
     * exists.
     */
    @Override
    protected void onStop() {
        super.onStop();
        handlerTimer.removeCallbacks(timerRun);

        stopMedia = true;
        pauseTime = BltcVideoFragment.getInstance().getMediaPlayerTime();
        // Without media there is nothing to stop, but pauseTime has already been read.
        if (!BltcVideoFragment.getInstance().IsMediaExist()) {
            return;
        }

        BltcVideoFragment.getInstance().setMediaPlayerStop();
    }

    /**
     * Applies a rotation only when orientationChange is true. It swaps the layout, locks the
     * orientation to that side, and schedules orientationRunnable for 3.5 s later. Changes
     * arriving during that window skip the layout swap. Here orientationChange is already false
     * when landViewChange or ViewChange runs, so the fragment is resized. When the runnable
     * reapplies the layout with the flag true, it is not.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onConfigurationChanged");

        // The runnable re-arms the gate, returns to sensor-driven rotation, and picks the layout
        // for the orientation current at that moment.
        if (orientationRunnable == null) {
            orientationRunnable = () -> {
                orientationChange = true;
                ShowMessenge.DbgLog("BltcPlaybackVideoAcitivity",
                        "orientationChange true 3 sec");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                if (getResources()
                        .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ShowMessenge.DbgLog("BltcPlaybackVideoAcitivity", "orientationRunnable landscape");
                    landViewChange();

                } else {
                    ShowMessenge.DbgLog("BltcPlaybackVideoAcitivity", "orientationRunnable portrait");
                    ViewChange();
                }
            };
        }

        if (getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "landscape");
            if (orientationChange) {
                orientationChange = false;

                landViewChange();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                // The lock holds for 3500 ms before sensor rotation is allowed again.
                handler.postDelayed(orientationRunnable, 3500);
            }
        } else {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "portrait");
            if (orientationChange) {
                orientationChange = false;

                ViewChange();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                handler.postDelayed(orientationRunnable, 3500);
            }
        }
    }

    /**
     * Handles clicks from both layouts. Each portrait control and its landscape twin share a case,
     * so both icons stay in step.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gateway_name:
            case R.id.gateway_name_land:
                // Tapping the title stops the player and starts the view again after 3 s.
                BltcVideoFragment.getInstance().setMediaPlayerStop();
                handler.postDelayed(() -> {
                    BltcVideoFragment.getInstance().playView();
                }, 3000);
                break;
            case R.id.icon_pause:
            case R.id.icon_pause_land:
                // Toggles pause. Resuming after the ended state reloads the stream from position 0
                // and restarts polling, since a finished player cannot simply be resumed.
                isPause = !isPause;

                if (isPause) {
                    BltcVideoFragment.getInstance().setMediaPlayerPause();
                    runOnUiThread(() -> {
                        pauseBtn.setImageResource(R.drawable.icon_play);
                        pauseBtnLand.setImageResource(R.drawable.icon_play);
                    });
                } else {
                    // msTimeProgress 0 makes timerRun seek to the start when the reloaded stream
                    // reaches the playing state.
                    if (isEnded) {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "repeat video");
                        msTimeProgress = 0;
                        busyShow();
                        BltcVideoFragment.getInstance().setPlayView(stream_url);
                        startTimer();
                    } else {
                        BltcVideoFragment.getInstance().setMediaPlayerPlay();
                    }
                    runOnUiThread(() -> {
                        pauseBtn.setImageResource(R.drawable.icon_pause);
                        pauseBtnLand.setImageResource(R.drawable.icon_pause);
                    });
                }
                break;
            // Back is done in two posts on the same handler. The stop and busy-dialog task runs
            // first, and the zero-delay finish is queued after it.
            case R.id.image_back:
            case R.id.image_back_land:
                handler.post(() -> {
                    BltcVideoFragment.getInstance().viewPause();
                    BltcVideoFragment.getInstance().setMediaPlayerStop();
                    busyShow();
                });
                // A 0 ms delay still goes through the handler queue, so this runs after the post
                // above.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        busyDismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                }, 0);
                break;
            // The popup menus are shown anchored to the button that was tapped.
            case R.id.image_screen_orientation:
                runOnUiThread(() -> mScreenOrientationMenu.show(v));
                break;
            case R.id.image_view_mode:
                runOnUiThread(() -> mViewModeMenu.show(v));
                break;
            // voice is static, so the choice carries over to later playback screens. timerRun also
            // reapplies the volume each tick.
            case R.id.image_sound:
            case R.id.image_sound_land:
                voice = !voice;
                if (voice) {
                    runOnUiThread(() -> {
                        imgSound.setImageResource(R.drawable.icon_sound_orange);
                        imgSoundLand.setImageResource(R.drawable.icon_sound_orange);
                    });
                    BltcVideoFragment.getInstance().setMediaPlayerVolume(100);
                } else {
                    runOnUiThread(() -> {
                        imgSound.setImageResource(R.drawable.icon_mute_gray);
                        imgSoundLand.setImageResource(R.drawable.icon_mute_gray);
                    });
                    BltcVideoFragment.getInstance().setMediaPlayerVolume(0);
                }
                break;
        }
    }

    /**
     * Warns that the file is unusable. Confirming stops and releases the player and finishes with
     * RESULT_OK. The dialog is not shown once the activity is finishing.
     */
    private void showFileDamageDialog() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.gateway_rec_list_alert_file_damage));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                BltcVideoFragment.getInstance().setMediaPlayerStop();
                BltcVideoFragment.getInstance().release();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogMessage.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
        // Skipped while finishing, so the dialog is not attached to a window that is going away.
        if (!isFinishing()) {
            runOnUiThread(() -> {
                dialogMessage.show();
            });
        }
    }

    private void showMediaStatusTxv(String status) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Holds off timerRun's seek-bar updates while the user drags.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        timeProgressPress = true;
    }

    /**
     * Maps the bar's 0-100 position to a time and seeks there. From the ended state it reloads the
     * stream instead, and timerRun seeks to msTimeProgress when playback starts.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        timeProgressPress = false;
        int progress = seekBar.getProgress();
        // Example: progress 40 with msLongTime 120000 gives 120000*40/100 = 48000 ms.
        msTimeProgress = msLongTime * progress / 100;
        if (isEnded) {
            busyShow();
            BltcVideoFragment.getInstance().setPlayView(stream_url);
            startTimer();
        } else {
            BltcVideoFragment.getInstance().setMediaPlayerTime(msTimeProgress);
        }
    }

    /**
     * Back runs the same stop-then-finish sequence as the back button. Volume keys adjust the
     * music stream and show the system volume UI.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BltcVideoFragment.getInstance().viewPause();
                    BltcVideoFragment.getInstance().setMediaPlayerStop();
                    busyShow();
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    busyDismiss();
                    setResult(RESULT_OK);
                    finish();
                }
            }, 0);
        }

        // Back falls through to this switch as well, and every key, back included, returns true.
        // The superclass never sees these keys.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (am == null) {
                    return true;
                }
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (am != null) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
                return true;
            default:
                // All other keys are consumed too.
                return true;
        }
    }

    /**
     * Polling loop driven by the player state. Opening shows the busy dialog. Playing reads the
     * length once per start, updates the time labels and seek bar, and spots empty files. Ended
     * stops the loop and leaves the UI at the end. Stopped arms a length re-read for the next
     * play.
     */
    private final Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            if (BltcVideoFragment.getInstance().IsMediaExist()) {

                // Volume is reapplied on every tick, so the player always follows the voice flag
                // even after it is recreated.
                handler.post(() -> {
                    if (voice) {
                        BltcVideoFragment.getInstance().setMediaPlayerVolume(100);
                    } else {
                        BltcVideoFragment.getInstance().setMediaPlayerVolume(0);
                    }
                });

                // media states: 1 opening, 3 playing, 5 stopped, 6 ended
                switch (BltcVideoFragment.getInstance().getMediaState()) {

                    case 1:
                        busyShow();
                        showMediaStatusTxv("Opening");
                        break;
                    case 3:
                        showMediaStatusTxv("Playing");
                        BltcVideoFragment.getInstance().getGLError();
                        busyDismiss();

                        // firstPlaying is true after creation, after the ended state and after the
                        // stopped state. The length and total-time label are read only on the
                        // first playing tick after one of those.
                        if (firstPlaying) {
                            firstPlaying = false;
                            // The length check needs the FILENAME extra. Without it the total time
                            // stays 0 and the seek bar is never updated.
                            if (getIntent().getStringExtra("FILENAME") != null) {
                                if (isEnded) {
                                    BltcVideoFragment.getInstance().setMediaPlayerTime(msTimeProgress);
                                }
                                msLongTime = BltcVideoFragment.getInstance().getMediaPlayerLength();

                                // A length of 0 is taken to mean the file is damaged.
                                if (msLongTime == 0) {
                                    showFileDamageDialog();
                                } else {
                                    // Rounds up to a whole second. Example: 61250 ms has 250 left
                                    // over, giving 61250+1000-250 = 62000, shown as "01:02".
                                    long msLeft = msLongTime % 1000;
                                    if (msLeft != 0) {
                                        msLongTime = msLongTime + 1000 - msLeft;
                                    }
                                    runOnUiThread(() -> {
                                        isPause = false;
                                        pauseBtn.setImageResource(R.drawable.icon_pause);
                                        pauseBtnLand.setImageResource(R.drawable.icon_pause);
                                        totalTime.setText(timeParse(msLongTime));
                                        totalTimeLand.setText(timeParse(msLongTime));
                                    });
                                    isEnded = false;
                                }
                            }
                        }

                        handler.post(() -> {
                            if (voice) {
                                BltcVideoFragment.getInstance().setMediaPlayerVolume(100);
                            } else {
                                BltcVideoFragment.getInstance().setMediaPlayerVolume(0);
                            }
                        });

                        // The busy dialog is dismissed again once the position reaches at least
                        // one second.
                        msTime = BltcVideoFragment.getInstance().getMediaPlayerTime();
                        if (msTime / 1000 >= 1) {
                            busyDismiss();
                        }

                        final String elapsedTimeText = timeParse(msTime);
                        if (msLongTime != 0) {
                            // Percent played. Example: msTime 30000 of msLongTime 120000 gives 25.
                            final long progress = msTime * 100 / msLongTime;

                            // Labels and the seek bar are left alone while the user drags, so the
                            // thumb does not jump under their finger.
                            if (!timeProgressPress) {
                                runOnUiThread(() -> {
                                    String currentTime = getCurrentTime();
                                    timeTxv.setText(currentTime);
                                    timeTxvLand.setText(currentTime);
                                    timeProgressRate.setText(elapsedTimeText);
                                    timeProgressRateLand.setText(elapsedTimeText);

                                    timeProgress.setProgress((int) progress);
                                    timeProgressVertical.setProgressAndThumb((int) progress);
                                });
                            }
                        }
                        break;
                    // Ended: fix the total time and seek bar at the end, mark the state as ended,
                    // and stop polling.
                    case 6:
                        showMediaStatusTxv("Ended");
                        msLongTime = BltcVideoFragment.getInstance().getMediaPlayerLength();

                        // firstPlaying still true here means the player ended before any playing
                        // tick read the length. The total label is filled in now.
                        if (firstPlaying) {
                            long msLeft = msLongTime % 1000;
                            if (msLeft != 0) {
                                msLongTime = msLongTime + 1000 - msLeft;
                            }

                            runOnUiThread(() -> {
                                totalTime.setText(timeParse(msLongTime));
                                totalTimeLand.setText(timeParse(msLongTime));
                            });
                        }

                        // Set so that a reload from here re-reads the length and seeks to
                        // msTimeProgress on the first playing tick.
                        firstPlaying = true;
                        isEnded = true;

                        // This removes pending posts of this runnable, and the return below skips
                        // the postDelayed at the end of run(), so polling stops after the stream
                        // has ended.
                        handlerTimer.removeCallbacks(this);

                        // An empty length shows the damaged-file dialog, unless a disconnect is in
                        // progress.
                        if (msLongTime == 0) {
                            if (!run_disconnect) {
                                showFileDamageDialog();
                            }
                        } else {
                            // When the block above has already rounded, msLeft is 0 here and the
                            // value stays as it is.
                            long msLeft = msLongTime % 1000;
                            if (msLeft != 0) {
                                msLongTime = msLongTime + 1000 - msLeft;
                            }
                            final String endTimeText = timeParse(msLongTime);
                            final String currentTime = currentTimeParse(fileUnixTime * 1000 + msLongTime);
                            // This is msLongTime divided by itself times 100, so it is always 100,
                            // which puts the bar at the end.
                            long progress = (msLongTime * 100) / msLongTime;
                            if (!timeProgressPress) {
                                runOnUiThread(() -> {
                                    timeTxv.setText(currentTime);
                                    timeTxvLand.setText(currentTime);
                                    timeProgressRate.setText(endTimeText);
                                    timeProgressRateLand.setText(endTimeText);

                                    timeProgress.setProgress((int) progress);
                                    timeProgressVertical.setProgressAndThumb((int) progress);
                                });
                            }
                        }

                        // The icon shows play and isPause is true, so the next pause-button tap
                        // takes the reload path.
                        runOnUiThread(() -> {
                            pauseBtn.setImageResource(R.drawable.icon_play);
                            pauseBtnLand.setImageResource(R.drawable.icon_play);
                            isPause = true;
                        });
                        return;
                    // Stopped: the next playing state re-reads the length and refreshes the
                    // labels.
                    case 5:
                        showMediaStatusTxv("Stopped");
                        firstPlaying = true;
                        break;
                }
            }

            // The timer re-arms itself every 500 ms whether or not media exists, except after the
            // ended state. onStop removes it, and startTimer clears pending posts before starting,
            // so only one polling chain runs.
            handlerTimer.postDelayed(timerRun, 500);
        }
    };

    /**
     * Clears any pending tick before posting one immediately. Repeated calls therefore do not
     * start a second chain.
     */
    private void startTimer() {
        handlerTimer.removeCallbacks(timerRun);
        handlerTimer.post(timerRun);
    }

    /**
     * Shows the busy dialog only when none is counted as showing and showDialogCnt is 0. The
     * counter is raised even when the activity is finishing and the dialog is not shown.
     */
    private void busyShow() {
        if (busyCnt == 0 && showDialogCnt == 0) {
            ++busyCnt;
            if (!isFinishing()) {
                runOnUiThread(() -> {
                    busyDialog.show();
                });
            }
        }
    }

    /**
     * Ignored when the counter is 0, so extra dismiss calls, such as repeated ones from timerRun,
     * are harmless.
     */
    private void busyDismiss() {
        if (busyCnt > 0) {
            --busyCnt;
            runOnUiThread(() -> {
                busyDialog.dismiss();
            });
        }
    }

    /**
     * Resets the per-playback flags and static counters, configures the fisheye renderer for the
     * hardware version, binds both control sets and restores the sound icon. It runs from onCreate
     * before any layout is measured.
     */
    private void initialView() {
        firstPlaying = true;
        isPause = false;
        isEnded = false;
        timeProgressPress = false;
        msLongTime = 0;
        // These statics are shared by every instance, so each new screen starts with no dialog
        // counted and no busy dialog counted.
        showDialogCnt = 0;

        busyCnt = 0;
        mContext = this;

        // True here means the first configuration change will be applied, and that the initial
        // layout pass does not resize the fragment.
        orientationChange = true;

        stopMedia = false;

        sendViewDirect = false;

        String hwVer = getIntent().getStringExtra("HWVER");
        // The renderer and SDK are configured only when the SDK is initialised. HWVER "1" sets the
        // SDK radius and a 1530 square render size. Any other version uses 1920 square.
        if (FisheyeSDK.isInitialize()) {
            switch (hwVer) {
                case "1":
                    FisheyeSDK.Configuration fisheyeConfiguration = FisheyeSDK.getConfiguration();
                    fisheyeConfiguration.radius = 880;
                    FisheyeSDK.initialize(fisheyeConfiguration);
                    BltcVideoRenderer.setWidthHeight(1530, 1530);
                    break;
                default:
                    BltcVideoRenderer.setWidthHeight(1920, 1920);
                    break;
            }
        }
        BltcVideoFragment.getInstance().setHWVER(hwVer);

        // List position of the selected gateway, read by the shared base class.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        timeTxv = (TextView) findViewById(R.id.time_txv);
        gatewayName = (TextView) findViewById(R.id.gateway_name);
        gatewayName.setOnClickListener(this);

        pauseBtn = (ImageView) findViewById(R.id.icon_pause);
        pauseBtn.setOnClickListener(this);

        ImageView imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);

        imgViewMode = (ImageView) findViewById(R.id.image_view_mode);
        imgViewMode.setOnClickListener(this);

        imgScreenOrientation = (ImageView) findViewById(R.id.image_screen_orientation);
        imgScreenOrientation.setOnClickListener(this);

        imgSound = (ImageView) findViewById(R.id.image_sound);
        imgSound.setOnClickListener(this);

        totalTime = (TextView) findViewById(R.id.total_time);

        timeProgressRate = (TextView) findViewById(R.id.time_progress_rate);
        // Landscape seek bar. Its listener repeats onStopTrackingTouch's seek logic, because
        // VerticalSeekBar has its own listener interface.
        timeProgressVertical = (VerticalSeekBar) findViewById(R.id.time_progress_vertical_land);
        timeProgressVertical.setOnSeekBarChangeListener(
                new VerticalSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar) {
                        timeProgressPress = true;
                    }

                    @Override
                    public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar) {
                        timeProgressPress = false;
                        int progress = verticalSeekBar.getProgress();
                        // Same 0-100 to time mapping as the portrait bar.
                        msTimeProgress = msLongTime * progress / 100;
                        if (isEnded) {
                            busyShow();
                            BltcVideoFragment.getInstance().setPlayView(stream_url);
                            startTimer();
                        } else {
                            BltcVideoFragment.getInstance().setMediaPlayerTime(msTimeProgress);
                        }
                    }

                    @Override
                    public void onProgressChanged(VerticalSeekBar verticalSeekBar, int i,
                                                  boolean b) {

                    }
                });

        timeProgress = (SeekBar) findViewById(R.id.time_progress);
        timeProgress.setOnSeekBarChangeListener(this);

        layoutBottom = (RelativeLayout) findViewById(R.id.layout_bottom);
        layoutLabel = (RelativeLayout) findViewById(R.id.layout_label);
        layoutButton = (RelativeLayout) findViewById(R.id.layout_button);

        // The landscape views must be bound before the sound icons below and before
        // viewOrientation reads layoutBottomLand.
        initViewLand();

        // The static voice flag keeps the sound choice from the previous playback screen.
        if (voice) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "voice: true");
            runOnUiThread(() -> {
                imgSoundLand.setImageResource(R.drawable.icon_sound_orange);
                imgSound.setImageResource(R.drawable.icon_sound_orange);
            });
        } else {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "voice: false");
            runOnUiThread(() -> {
                imgSoundLand.setImageResource(R.drawable.icon_mute_gray);
                imgSound.setImageResource(R.drawable.icon_mute_gray);
            });
        }

    }

    /**
     * Sends the lens direction to the gateway's config CGI as a JSON body {"len_v_direct":n}. The
     * retry count comes from the retry_connect integer resource. The latch allows one request per
     * activity instance.
     */
    private void setViewDirect(int lenLVDirect) {
        if (!sendViewDirect) {
            // The host and the port are joined directly from mP2PServer and mLocalPort.
            String url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort
                    + "/cgi-bin/config.cgi";
            String senddata = "{\"len_v_direct\":" + lenLVDirect + "}";

            // The latch is set before the request is issued, so a second tap does not send again
            // while the first is in flight.
            sendViewDirect = true;
            eBEE_gateway.webAPIDigest.requestCommand(url, senddata,
                    getResources().getInteger(R.integer.retry_connect));
        }
    }

    /**
     * Binds the landscape title, time, sound, back and pause controls, the landscape layouts and
     * the time labels.
     */
    private void initViewLand() {
        gatewayNameLand = (TextView) findViewById(R.id.gateway_name_land);
        gatewayNameLand.setOnClickListener(this);

        timeTxvLand = (TextView) findViewById(R.id.time_txv_land);

        imgSoundLand = (ImageView) findViewById(R.id.image_sound_land);
        imgSoundLand.setOnClickListener(this);

        imgBackLand = (ImageView) findViewById(R.id.image_back_land);
        imgBackLand.setOnClickListener(this);

        pauseBtnLand = (ImageView) findViewById(R.id.icon_pause_land);
        pauseBtnLand.setOnClickListener(this);

        layoutBottomLand = (RelativeLayout) findViewById(R.id.layout_bottom_land);
        layoutButtonLand = (RelativeLayout) findViewById(R.id.layout_button_land);
        timeProgressRateLand = (TextView) findViewById(R.id.time_progress_rate_land);
        totalTimeLand = (TextView) findViewById(R.id.total_time_land);
    }

    /**
     * Shows the landscape controls, hides the portrait bars and goes fullscreen. The fragment is
     * resized to landWidth x landHeight only while orientationChange is false, that is, during a
     * rotation that onConfigurationChanged has accepted.
     */
    private void landViewChange() {
        runOnUiThread(() -> {
            layoutButtonLand.setVisibility(View.VISIBLE);
            timeTxvLand.setVisibility(View.VISIBLE);
            gatewayNameLand.setVisibility(View.VISIBLE);
            imgBackLand.setVisibility(View.VISIBLE);
            layoutBottomLand.setVisibility(View.VISIBLE);

            layoutLabel.setVisibility(View.GONE);
            timeTxv.setVisibility(View.GONE);
            layoutButton.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);

            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // With the gate true (initial layout or the delayed re-layout), the fragment keeps its
            // current size.
            if (!orientationChange) {
                BltcVideoFragment.getInstance().orientationChange(landWidth, landHeight);
            }
        });
    }

    /**
     * Reverses landViewChange: portrait controls and status bar visible, fullscreen flag cleared.
     * The fragment is resized to width x height under the same orientationChange rule.
     */
    private void ViewChange() {
        runOnUiThread(() -> {
            layoutButtonLand.setVisibility(View.GONE);
            timeTxvLand.setVisibility(View.GONE);
            gatewayNameLand.setVisibility(View.GONE);
            imgBackLand.setVisibility(View.GONE);
            layoutBottomLand.setVisibility(View.GONE);

            layoutLabel.setVisibility(View.VISIBLE);
            timeTxv.setVisibility(View.VISIBLE);
            layoutButton.setVisibility(View.VISIBLE);
            layoutBottom.setVisibility(View.VISIBLE);

            View decorView = getWindow().getDecorView();
            // Show the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Example: after an accepted rotation to portrait the gate is false, so the fragment
            // is given the portrait width and height computed in viewOrientation.
            if (!orientationChange) {
                BltcVideoFragment.getInstance().orientationChange(width, height);
            }
        });
    }
}
