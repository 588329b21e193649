/*
 * Lets the user create or edit one schedule for a single node or group and sends it through the
 * gateway socket. onStart takes the target address from the intent. onResume, only while not
 * backstage and with a connected gateway socket, loads the target, its scenes and the timer named
 * by TIMER_ID, then either fills the form or starts a new timer with a name prompt. The form's
 * state lives in two Calendars plus the week selectors, radio buttons, enable box and scene bar;
 * confirm packs it into a BltcNodeTimer through updateScheduleSet and sends it. A busy dialog
 * stays up until the gateway reports SOCKET_TIMER, which closes the screen.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcGroups;
import tw.com.ralmefen.bncblegateway.model.BltcNodeTimer;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.SceneController;

/**
 * Acts as its own listener for the date/week radios, the enable box and every clickable text or
 * image; onCheckedChanged and onClick dispatch on the view id.
 */
public class BltcTimerSettingActivity extends Bltc_eBEEActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
    /**
     * Read from the POSITION extra (default 0) and copied into the inherited eBEE_position.
     */
    private int position;

    /**
     * Snapshot of eBEEApplication.isBackstage taken in onStart; while it is true, onResume loads
     * nothing.
     */
    private boolean backstage;

    /**
     * The month, day and time texts display calendarStart and calendarStop and also open the
     * matching picker when clicked.
     */
    private TextView textTimerName, textMonthStart, textDayStart, textMonthStop, textDayStop, textTimeStart, textTimeStop;
    /**
     * Hold the edited start and stop instants; each picker writes into them and updateScheduleSet
     * reads them back, zeroing the seconds.
     */
    private Calendar calendarStart, calendarStop;
    private RadioButton radioDate, radioWeek;
    private LinearLayout layoutDateStart, layoutDateStop;
    /**
     * Created with the activity but unusable until initView binds them to their layouts in
     * onCreate.
     */
    private WeekSelectCircleIncludeLayout weekSelectStart = new WeekSelectCircleIncludeLayout();
    private WeekSelectCircleIncludeLayout weekSelectStop = new WeekSelectCircleIncludeLayout();

    private BltcTwoButtonBar twoButtonBar;
    private BltcTimerSceneFunctionBar timerSceneFunctionBar;

    /**
     * Non-null only when resume found TIMER_ID on the target; isEditTimer then makes the confirm
     * button update this timer instead of adding one.
     */
    private BltcNodeTimer mEditingTimer = null;
    private boolean isEditTimer = false;
    /**
     * Number of timers the target already holds at add time; also numbers the default name.
     */
    private int freeTimerId = -1;
    /**
     * Consulted by isTargetLight only when mTargetAddress is zero or negative.
     */
    private boolean isTargetToLight = true;
    /**
     * Set from the meshAddress extra in onStart; values above 1000 are loaded as groups in resume,
     * lower ones as nodes.
     */
    private int mTargetAddress;
    /**
     * Zero means a new timer; any other value is looked up on the target in resume.
     */
    private int mTimerId;
    /**
     * Recomputed by every updateScheduleSet call; true when week mode left the start or stop day
     * set empty, and then nothing is sent.
     */
    private boolean timerIllegal;

    private GroupItem groupItem;
    private NodeItem nodeItem;

    private BltcDialogMessage dialogMessage;
    private BltcDialogInputText dialogInputText;
    /**
     * Kept apart from dialogMessage so the week warning does not overwrite the texts or listener
     * of the general warning dialog.
     */
    private BltcDialogMessage timerdialogMessage;

    private BltcBusyDialog busyDialog;
    /**
     * Gate for busyDialog: busyShow raises it from 0 to 1 only, busyDismiss lowers it back, so the
     * dialog is never shown twice.
     */
    private int busyCnt;

    /**
     * Scenes owned by the target, in the same order as the names given to the scene bar, so a bar
     * position indexes this list.
     */
    private ArrayList<BltcScene> scenes;

    private ImageView imageBack, imageTimerNameEdit;

    private CheckBox checkEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_timer_setting);

        position = getIntent().getIntExtra("POSITION",0);
        this.eBEE_position = position;

        timerIllegal = false;
        backstage = false;
        busyCnt = 0;
        handler = new Handler();
        imageBack = (ImageView)findViewById(R.id.image_timer_setting_back);
        imageBack.setOnClickListener(this);
        imageTimerNameEdit = (ImageView) findViewById(R.id.image_timer_name_edit);
        imageTimerNameEdit.setOnClickListener(this);
        radioDate = (RadioButton)findViewById(R.id.radio_date);
        radioDate.setOnCheckedChangeListener(this);
        radioWeek = (RadioButton)findViewById(R.id.radio_week);
        radioWeek.setOnCheckedChangeListener(this);
        checkEnable = (CheckBox)findViewById(R.id.check_enable);
        checkEnable.setOnCheckedChangeListener(this);
        textTimerName = (TextView)findViewById(R.id.text_setting_timer_name);
        textMonthStart = (TextView) findViewById(R.id.text_start_month);
        textMonthStart.setOnClickListener(this);
        textDayStart = (TextView) findViewById(R.id.text_start_day);
        textDayStart.setOnClickListener(this);
        textMonthStop = (TextView) findViewById(R.id.text_stop_month);
        textMonthStop.setOnClickListener(this);
        textDayStop = (TextView) findViewById(R.id.text_stop_day);
        textDayStop.setOnClickListener(this);
        textTimeStart = (TextView) findViewById(R.id.text_time_start);
        textTimeStart.setOnClickListener(this);
        textTimeStop = (TextView) findViewById(R.id.text_time_stop);
        textTimeStop.setOnClickListener(this);
        // Start defaults to now and stop to five minutes later, so an untouched form already
        // passes isTimeSettingLegal, which rejects equal minutes.
        calendarStart = Calendar.getInstance();
        calendarStop = Calendar.getInstance();
        calendarStop.add(Calendar.MINUTE, 5);
        layoutDateStart = (LinearLayout) findViewById(R.id.layout_date_start);
        layoutDateStop = (LinearLayout) findViewById(R.id.layout_date_stop);
        // Binds the prebuilt week selectors to their included layouts; they must be bound before
        // any setSelected or setVisibility call.
        weekSelectStart.initView((LinearLayout)findViewById(R.id.week_select_start));
        weekSelectStop.initView((LinearLayout)findViewById(R.id.week_select_stop));
        twoButtonBar = (BltcTwoButtonBar)findViewById(R.id.two_button_bar_timer_setting);
        // Left is confirm and right is cancel; both are handled by onTwoButtonClickListener.
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);
        timerSceneFunctionBar = (BltcTimerSceneFunctionBar)findViewById(R.id.timer_setting_scene_bar);
        // Marks the tapped scene as selected on the bar; updateScheduleSet later reads that
        // selection through getSelectedPostion.
        timerSceneFunctionBar.setOnSceneClickListener(new BltcTimerSceneFunctionBar.OnSceneClickListener() {
            @Override
            public void onSceneClick(final String clickedSceneName) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timerSceneFunctionBar.setSelectedName(clickedSceneName);
                    }
                });
            }
        });

        busyDialog = new BltcBusyDialog(this);

        dialogInputText = new BltcDialogInputText(this);
        dialogMessage = new BltcDialogMessage(this);
        timerdialogMessage = new BltcDialogMessage(this);

        // onCreate already runs on the main thread, so this runs at once, filling the texts from
        // the default calendars and showing the date or week widgets according to radioDate's
        // state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTextDateStart();
                setTextDateStop();
                setTextTimeStart();
                setTextTimeStop();
                updateDateOrWeekWidget();
            }
        });

    }


    @Override
    protected void onStart(){
        super.onStart();
        this.backstage = eBEEApplication.isBackstage;
        // Read here so the address is in place before onResume, which runs after onStart, calls
        // resume.
        this.mTargetAddress = getIntent().getIntExtra("meshAddress",0);
        // A backstage app leaves this screen at once instead of showing it.
        if(eBEEApplication.isBackstage){
            finish();
        }
    }

    /**
     * Reacts only to events from the currently attached gateway. SOCKET_TIMER is treated as
     * completion of the pending send: the busy dialog is dropped and the screen closes.
     */
    @Override
    protected void ebee_notifyChange(String did, int type, String data) {
        if(did.equals(eBEE_gateway.mDID)) {
            switch (type){
                case GatewayItem.SOCKET_TIMER:
                    busyDismiss();
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first three branches do nothing, so without a live gateway socket the form keeps its
        // defaults and nothing is loaded.
        if(backstage){

        }
        else if(eBEE_gateway == null){

        }
        else if(eBEE_gateway.socketConnect == null){

        }
        else{
            resume();
        }
    }

    /**
     * Runs on every qualifying onResume, so the form is reloaded from the stored timer (or the
     * name prompt reopens) each time the screen comes back.
     */
    private void resume(){
        Intent intent = getIntent();
        this.mTimerId = intent.getIntExtra("TIMER_ID", 0);
        scenes = new ArrayList<>();
        // Only one of groupItem and nodeItem is loaded; for example address 1500 fills groupItem,
        // address 25 fills nodeItem, and later code uses the one matching the target.
        if(mTargetAddress > 1000) {
            groupItem = eBEE_gateway.socketConnect.getGroupItem(mTargetAddress);
        }else{
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(mTargetAddress);
        }
        scenes = SceneController.getInstance().getScenesByOwnerId(mTargetAddress);
        // Names are collected in list order so the scene bar's selected position maps straight
        // back to scenes.
        ArrayList<String> sceneNames = new ArrayList<>();
        for(int i=0; i<scenes.size(); i++){
            sceneNames.add(scenes.get(i).name);
        }
        timerSceneFunctionBar.setSceneNames(sceneNames);

        // TIMER_ID 0 starts a new timer; an id the target does not hold also falls back to a new
        // timer instead of failing.
        if(mTimerId == 0){
            prepareAddNewTimer();
        }else if(mTargetAddress > 1000) {
            mEditingTimer = groupItem.getTimerById(mTimerId);
            if (mEditingTimer == null) {
                prepareAddNewTimer();
            } else {
                applyEditingTimer();
                isEditTimer = true;
            }
        }else{
            mEditingTimer = nodeItem.getTimerById(mTimerId);
            if (mEditingTimer == null) {
                prepareAddNewTimer();
            } else {
                applyEditingTimer();
                isEditTimer = true;
            }
        }
    }

    private void prepareAddNewTimer() {
        // Every positive address, node or group, is handled by prepareAddNewTimerForTarget; the
        // code below runs only for a zero or negative address.
        if(mTargetAddress > 0){
            prepareAddNewTimerForTarget();
            return;
        }

        if (mTargetAddress > 1000) {
            if (groupItem.nodeTimer.size() == 4) {
                showTimerFullDialog();
                return;
            }
            freeTimerId = groupItem.nodeTimer.size();
        } else {
            if (nodeItem.nodeTimer.size() == 4) {
                showTimerFullDialog();
                return;
            }
            freeTimerId = nodeItem.nodeTimer.size();
        }
        isEditTimer = false;
        final String defaultName = getString(R.string.timer_default_timer_name) + freeTimerId;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textTimerName.setText(defaultName);
            }
        });
        inputTimerName(defaultName, true);
    }

    /**
     * Builds a fresh dialog each call; the limit shown is 4 for a positive address and 8
     * otherwise, and confirming leaves the screen through onBackPressed.
     */
    private void showTimerFullDialog() {
        final BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.timer_full_title));
        if(mTargetAddress > 0){
            dialogMessage.setMessage(String.format(getString(R.string.timer_full_message), 4));
        }else {
            dialogMessage.setMessage(String.format(getString(R.string.timer_full_message), 8));
        }
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                onBackPressed();
            }
        });
        // Dialogs are shown only while the activity is not finishing.
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogMessage.show();
                }
            });
        }
    }

    /**
     * freeTimerId is the count of existing timers, so with two timers it is 2 and the default name
     * ends in 3; at 4 the full dialog is shown and no prompt opens.
     */
    private void prepareAddNewTimerForTarget() {
        if (mTargetAddress > 1000) {
            freeTimerId = groupItem.nodeTimer.size();
        } else {
            freeTimerId = nodeItem.nodeTimer.size();
        }
        if (freeTimerId == 4) {
            showTimerFullDialog();
            return;
        }
        final String defaultName = getString(R.string.timer_default_timer_name) + (freeTimerId + 1);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textTimerName.setText(defaultName);
            }
        });
        // Passes true so that cancelling the name prompt closes the screen, since a new timer
        // cannot proceed without a name.
        inputTimerName(defaultName, true);
    }

    /**
     * Opens the name prompt. Confirm checks the format first, then uniqueness on the loaded
     * target; either failure shows a warning and returns before dismissing, so the prompt stays
     * open for another try. Success writes the name to the title, closes the prompt and shows the
     * button bar.
     */
    private void inputTimerName(final String defaultName, final boolean isPrepareAddNewTimer) {
        dialogInputText.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogInputText.setTitle(getString(R.string.timer_name_input_title));
        dialogInputText.setInputText(defaultName);
        dialogInputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // A throwaway timer, built only to reach isTimerNameLegal.
                BltcNodeTimer timer = new BltcNodeTimer();
                final String name = dialogInputText.getInputText();
                if (!timer.isTimerNameLegal(name)) {
                    showWarnningDialog(getString(R.string.timer_name_illegal_title), getString(R.string.timer_name_illegal_message));
                    return;
                }
                // Here 1000 itself counts as a node address, matching how resume() loads the
                // target.
                if (mTargetAddress <= 1000) {
                    // Relies on nodeItem or groupItem loaded by resume for this address.
                    if (nodeItem.isTimerNameDuplicateInTarget(name)) {
                        showWarnningDialog(getString(R.string.timer_name_duplicate_title), getString(R.string.timer_name_duplicate_message));
                        return;
                    }
                } else {
                    if (groupItem.isTimerNameDuplicateInTarget(name)) {
                        showWarnningDialog(getString(R.string.timer_name_duplicate_title), getString(R.string.timer_name_duplicate_message));
                        return;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textTimerName.setText(name);
                        dialogInputText.dismiss();
                        // The button bar becomes visible only after a name is accepted here.
                        twoButtonBar.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogInputText.dismiss();
                    }
                });
                // Cancelling a rename of an existing timer keeps the screen open; cancelling the
                // first name of a new timer closes it.
                if (isPrepareAddNewTimer) {
                    finish();
                }
            }
        });
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogInputText.show();
                }
            });
        }
    }

    /**
     * Refills the form from the timer stored on the target. The calendar and text updates go to
     * the UI thread; the radio and enable changes fire their listeners, which redraw the dependent
     * widgets.
     */
    private void applyEditingTimer() {
        BltcNodeTimer nodeTimer = new BltcNodeTimer();
        // The timer's own mesh id decides the lookup: below 1000 it is read from the node,
        // otherwise from the group fetched from the socket.
        if (mEditingTimer.mMeshId < 1000) {
            NodeItem light = eBEE_gateway.socketConnect.getNodeItem(mEditingTimer.mMeshId);
            nodeTimer = nodeItem.getTimerById(mTimerId);
        } else {
            GroupItem group = eBEE_gateway.socketConnect.getGroupItem(mEditingTimer.mMeshId);
            nodeTimer = group.getTimerById(mTimerId);
        }
        // If the target no longer holds this id, the form keeps its defaults, including the name.
        if (nodeTimer == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textTimerName.setText(mEditingTimer.mTimerName);
            }
        });
        // A start operation of 2 marks a scene start; the scene name is found by matching mSceId
        // within the target's scenes, and no match leaves the bar unselected.
        if (nodeTimer.mStartOp == 2) {
            for (int i = 0; i < scenes.size(); i++) {
                if (scenes.get(i).sceneId == nodeTimer.mSceId) {
                    final String sceneName = scenes.get(i).name;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerSceneFunctionBar.setSelectedName(sceneName);
                        }
                    });
                    break;
                }
            }
        }
        // setChecked fires onCheckedChanged when the state changes, which unchecks the other radio
        // and swaps the date and week widgets.
        if (nodeTimer.isWeekMode()) {
            radioWeek.setChecked(true);
        } else {
            radioDate.setChecked(true);
        }
        // A change here runs setTimerEnable through onCheckedChanged, enabling or greying all
        // schedule controls.
        checkEnable.setChecked(nodeTimer.mEnable);
        // Week days are loaded only in week mode, but the date and time fields below are loaded in
        // both modes.
        if (nodeTimer.isWeekMode()) {
            weekSelectStart.setSelected(nodeTimer.weekSelectStart());
            weekSelectStop.setSelected(nodeTimer.weekSelectEnd());
        }
        // getStartTime gives numeric strings: index 0 is a 1-based month, so "3" becomes Calendar
        // month 2 (March); then day, hour and minute. Integer.parseInt throws
        // NumberFormatException on a non-numeric part. The year is never set, so the calendars
        // keep their current year.
        final int monthStart = Integer.parseInt(nodeTimer.getStartTime()[0]) - 1;
        final int dayStart = Integer.parseInt(nodeTimer.getStartTime()[1]);
        final int hourStart = Integer.parseInt(nodeTimer.getStartTime()[2]);
        final int minuteStart = Integer.parseInt(nodeTimer.getStartTime()[3]);
        final int secondStart = 0;
        final int monthStop = Integer.parseInt(nodeTimer.getEndTime()[0]) - 1;
        final int dayStop = Integer.parseInt(nodeTimer.getEndTime()[1]);
        final int hourStop = Integer.parseInt(nodeTimer.getEndTime()[2]);
        final int minuteStop = Integer.parseInt(nodeTimer.getEndTime()[3]);
        final int secondStop = 0;
        // Calendar writes and text refreshes share one runnable, so the texts always match the
        // values just set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                calendarStart.set(Calendar.MONTH, monthStart);
                calendarStart.set(Calendar.DAY_OF_MONTH, dayStart);
                calendarStart.set(Calendar.HOUR_OF_DAY, hourStart);
                calendarStart.set(Calendar.MINUTE, minuteStart);
                calendarStart.set(Calendar.SECOND, secondStart);
                calendarStop.set(Calendar.MONTH, monthStop);
                calendarStop.set(Calendar.DAY_OF_MONTH, dayStop);
                calendarStop.set(Calendar.HOUR_OF_DAY, hourStop);
                calendarStop.set(Calendar.MINUTE, minuteStop);
                calendarStop.set(Calendar.SECOND, secondStop);
                setTextDateStart();
                setTextDateStop();
                setTextTimeStart();
                setTextTimeStop();
            }
        });
    }

    /**
     * Reuses the shared dialogMessage; its button listener takes no action.
     */
    private void showWarnningDialog(String title, String message) {
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {

            }
        });
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogMessage.show();
                }
            });
        }
    }

    /**
     * The two radios are kept exclusive by hand: checking one unchecks the other, which re-enters
     * this method with isChecked false and only refreshes the widgets.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()){
            case R.id.radio_date:
                if(isChecked) radioWeek.setChecked(false);
                updateDateOrWeekWidget();
                break;
            case R.id.radio_week:
                if(isChecked) radioDate.setChecked(false);
                updateDateOrWeekWidget();
                break;
            case R.id.check_enable:
                setTimerEnable(isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * The runnable captures the effectively final enable parameter. updateDateOrWeekWidget is
     * rerun because the radio colours depend on the enable state.
     */
    private void setTimerEnable(boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                radioDate.setEnabled(enable);
                radioWeek.setEnabled(enable);
                textMonthStart.setEnabled(enable);
                textDayStart.setEnabled(enable);
                textMonthStop.setEnabled(enable);
                textDayStop.setEnabled(enable);
                weekSelectStart.setEnabled(enable);
                weekSelectStop.setEnabled(enable);
                textTimeStart.setEnabled(enable);
                textTimeStop.setEnabled(enable);
                updateDateOrWeekWidget();

                if(enable) {
                    textTimeStart.setTextColor(getResources().getColor(R.color.bltc_text_bright));
                    textTimeStop.setTextColor(getResources().getColor(R.color.bltc_text_bright));
                } else {
                    textTimeStart.setTextColor(getResources().getColor(R.color.black));
                    textTimeStop.setTextColor(getResources().getColor(R.color.black));
                }
            }
        });
    }

    /**
     * Week mode is assumed whenever the date radio is unchecked, including when neither radio is
     * checked.
     */
    private boolean isDateMode() {
        return radioDate.isChecked();
    }

    private boolean isTimerEnable() {
        return checkEnable.isChecked();
    }

    /**
     * Shows the date rows or the week selectors; only the active mode's radio is coloured bright,
     * and only while the timer is enabled, while the inactive one is always black.
     */
    private void updateDateOrWeekWidget(){
        if(isDateMode()){
            layoutDateStart.setVisibility(View.VISIBLE);
            layoutDateStop.setVisibility(View.VISIBLE);
            weekSelectStart.setVisibility(View.GONE);
            weekSelectStop.setVisibility(View.GONE);
            if(isTimerEnable()) {
                radioDate.setTextColor(getResources().getColor(R.color.bltc_text_bright));
            } else {
                radioDate.setTextColor(getResources().getColor(R.color.black));
            }
            radioWeek.setTextColor(getResources().getColor(R.color.black));
        }else{
            layoutDateStart.setVisibility(View.GONE);
            layoutDateStop.setVisibility(View.GONE);
            weekSelectStart.setVisibility(View.VISIBLE);
            weekSelectStop.setVisibility(View.VISIBLE);
            radioDate.setTextColor(getResources().getColor(R.color.black));
            if(isTimerEnable()) {
                radioWeek.setTextColor(getResources().getColor(R.color.bltc_text_bright));
            } else {
                radioWeek.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Month and day texts share one handler, so either opens the same date picker for that side.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.image_timer_setting_back:
                onBackPressed();
                break;

            case R.id.image_timer_name_edit:
                inputTimerName(String.valueOf(textTimerName.getText()), false);
                break;

            case R.id.text_start_month:
            case R.id.text_start_day:
                setStartDate();
                break;

            case R.id.text_stop_month:
            case R.id.text_stop_day:
                setStopDate();
                break;

            case R.id.text_time_start:
                setStartTime();
                break;
            case R.id.text_time_stop:
                setStopTime();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the year with a trailing space, the month name from array_month_simple at the 0-based
     * month index, then a space and a two-digit day.
     */
    private String getDateString(Calendar c){
        Locale currentLocale = getResources().getConfiguration().locale;
        String[] months = getResources().getStringArray(R.array.array_month_simple);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy ");
        SimpleDateFormat dayFormat = new SimpleDateFormat(" dd");
        return yearFormat.format(c.getTime())+months[c.get(Calendar.MONTH)]+dayFormat.format(c.getTime());
    }

    /**
     * Month comes from getMonthString and day from getDayString, both reading calendarStart.
     */
    private void setTextDateStart(){
        textMonthStart.setText(getMonthString(this, calendarStart));
        textDayStart.setText(getDayString(this, calendarStart));
    }
    private void setTextDateStop(){
        textMonthStop.setText(getMonthString(this, calendarStop));
        textDayStop.setText(getDayString(this, calendarStop));
    }
    private void setTextTimeStart(){
        // 24-hour format, so 9:05 pm shows as 21:05.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
        textTimeStart.setText(formatter.format(calendarStart.getTime()));
    }
    private void setTextTimeStop(){
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
        textTimeStop.setText(formatter.format(calendarStop.getTime()));
    }

    /**
     * Opens a date picker seeded from calendarStart with the year row hidden; the callback still
     * writes the year it receives. Only the date changes, and seconds are zeroed so the minute
     * comparison and Unix time stay on whole minutes.
     */
    private void setStartDate(){
        BltcDialogDatePicker.OnDateSetListener startDateSetListener = new BltcDialogDatePicker.OnDateSetListener() {
            @Override
            public void onDateSet(BltcDialogDatePicker datePicker, int year, int month, int dayOfMonth) {
                calendarStart.set(Calendar.YEAR, year);
                calendarStart.set(Calendar.MONTH, month);
                calendarStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendarStart.set(Calendar.SECOND, 0);
                setTextDateStart();
            }
        };
        final BltcDialogDatePicker dialogDatePicker = new BltcDialogDatePicker(this, startDateSetListener, calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH));
        dialogDatePicker.setTitle(getString(R.string.timer_set_start_date_title));
        dialogDatePicker.setYearVisibilty(View.GONE);
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogDatePicker.show();
                }
            });
        }
    }
    /**
     * Same as setStartDate but for calendarStop and its texts.
     */
    private void setStopDate(){
        BltcDialogDatePicker.OnDateSetListener stopDateSetListener = new BltcDialogDatePicker.OnDateSetListener() {
            @Override
            public void onDateSet(BltcDialogDatePicker datePicker, int year, int month, int dayOfMonth) {
                calendarStop.set(Calendar.YEAR, year);
                calendarStop.set(Calendar.MONTH, month);
                calendarStop.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendarStop.set(Calendar.SECOND, 0);
                setTextDateStop();
            }
        };
        final BltcDialogDatePicker dialogDatePicker = new BltcDialogDatePicker(this, stopDateSetListener, calendarStop.get(Calendar.YEAR), calendarStop.get(Calendar.MONTH), calendarStop.get(Calendar.DAY_OF_MONTH));
        dialogDatePicker.setTitle(getString(R.string.timer_set_stop_date_title));
        dialogDatePicker.setYearVisibilty(View.GONE);
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogDatePicker.show();
                }
            });
        }
    }
    /**
     * Changes only the hour and minute of calendarStart; the date part is kept.
     */
    private void setStartTime(){
        BltcDialogTimePicker.OnTimeSetListener startTimeSetListener = new BltcDialogTimePicker.OnTimeSetListener() {
            @Override
            public void onTimeSet(BltcDialogTimePicker timePicker, int hour, int minute) {
                calendarStart.set(Calendar.HOUR_OF_DAY, hour);
                calendarStart.set(Calendar.MINUTE, minute);
                calendarStart.set(Calendar.SECOND, 0);
                setTextTimeStart();
            }
        };
        final BltcDialogTimePicker dialogTimePicker = new BltcDialogTimePicker(this, startTimeSetListener, calendarStart.get(Calendar.HOUR_OF_DAY), calendarStart.get(Calendar.MINUTE));
        dialogTimePicker.setTitle(getString(R.string.timer_set_start_time_title));
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogTimePicker.show();
                }
            });
        }
    }

    /**
     * Same as setStartTime but for calendarStop.
     */
    private void setStopTime(){
        BltcDialogTimePicker.OnTimeSetListener stopTimeSetListener = new BltcDialogTimePicker.OnTimeSetListener() {
            @Override
            public void onTimeSet(BltcDialogTimePicker timePicker, int hour, int minute) {
                calendarStop.set(Calendar.HOUR_OF_DAY, hour);
                calendarStop.set(Calendar.MINUTE, minute);
                calendarStop.set(Calendar.SECOND, 0);
                setTextTimeStop();
            }
        };
        final BltcDialogTimePicker dialogTimePicker = new BltcDialogTimePicker(this, stopTimeSetListener, calendarStop.get(Calendar.HOUR_OF_DAY), calendarStop.get(Calendar.MINUTE));
        dialogTimePicker.setTitle(getString(R.string.timer_set_stop_time_title));
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogTimePicker.show();
                }
            });
        }
    }

    /**
     * A positive address is a light when below 1000: 25 gives true, 1500 gives false; zero or
     * negative falls back to isTargetToLight.
     */
    private boolean isTargetLight() {
        if (mTargetAddress > 0) {
            return  mTargetAddress < 1000;
        }
        return isTargetToLight;
    }

    /**
     * Builds a new dialog each call with no button listener set.
     */
    private void showTimeIllegalMessage() {
        final BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.timer_setting_illegal_title));
        dialogMessage.setMessage(getString(R.string.timer_setting_illegal_message));
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogMessage.show();
                }
            });
        }
    }
    /**
     * Compares whole minutes since the epoch, so 10:00:00 and 10:00:59 on the same date count as
     * equal and are rejected, while the same time on different dates passes.
     */
    private boolean isTimeSettingLegal() {
        if (calendarStop.getTimeInMillis() / 60000L == calendarStart.getTimeInMillis() / 60000L) {
            showTimeIllegalMessage();
            return false;
        }
        return true;
    }

    /**
     * updateScheduleSet rewrites and returns the same timer object. mIsGroup is set from the
     * target kind, and the node or group alarm command is sent; the screen closes later, when
     * SOCKET_TIMER arrives. A week mode with no day selected shows a warning instead and sends
     * nothing.
     */
    private void updateEditingTimer() {
        mEditingTimer.mTimerName = textTimerName.getText().toString();
        if (isTargetLight()) {
            mEditingTimer = updateScheduleSet(mEditingTimer);
            mEditingTimer.mIsGroup = false;
            if (timerIllegal) {
                showTimeIllegalWeekMessage();
            } else {
                eBEE_gateway.socketConnect.sendAlarmSetStart(mEditingTimer);
                busyShow();
            }
        } else {
            mEditingTimer = updateScheduleSet(mEditingTimer);
            mEditingTimer.mIsGroup = true;
            if (timerIllegal) {
                showTimeIllegalWeekMessage();
            } else {
                eBEE_gateway.socketConnect.sendGAlarmSetStart(mEditingTimer);
                busyShow();
            }
        }
    }

    /**
     * Uses its own dialog instance, separate from the general warning dialog.
     */
    private void showTimeIllegalWeekMessage() {
        timerdialogMessage.setTitle(getString(R.string.timer_setting_illegal_title));
        timerdialogMessage.setMessage(getString(R.string.timer_setting_illegal_week_message));
        timerdialogMessage.setButtonName(getString(R.string.button_confirm));
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerdialogMessage.show();
                }
            });
        }
    }

    /**
     * Writes the form into the given timer and returns that same object. It sets the week masks,
     * enable flag, start and stop text, Unix seconds and scene, and recomputes timerIllegal, which
     * callers check before sending.
     */
    private BltcNodeTimer updateScheduleSet(BltcNodeTimer timer){
        boolean[] selectWeekStart = new boolean[7];
        boolean[] selectWeekStop = new boolean[7];
        // one bit per selected weekday, index 0 -> bit 0
        byte bitStart = 0x00;
        byte bitEnd = 0x00;
        // Example: selecting indices 0 and 2 gives 0x01 | 0x04 = 0x05; index 6 sets 0x40, so the
        // sign bit of the byte is never set.
        for(int i=0; i<7; i++) {
            selectWeekStart[i] = weekSelectStart.isSelected(i);
            selectWeekStop[i] = weekSelectStop.isSelected(i);
            if(selectWeekStart[i]) switch (i) {
                case 0: bitStart |= 0x01; break;
                case 1: bitStart |= 0x02; break;
                case 2: bitStart |= 0x04; break;
                case 3: bitStart |= 0x08; break;
                case 4: bitStart |= 0x10; break;
                case 5: bitStart |= 0x20; break;
                case 6: bitStart |= 0x40; break;
                default:
                    break;
            }
            if(selectWeekStop[i]) switch (i) {
                case 0: bitEnd |= 0x01; break;
                case 1: bitEnd |= 0x02; break;
                case 2: bitEnd |= 0x04; break;
                case 3: bitEnd |= 0x08; break;
                case 4: bitEnd |= 0x10; break;
                case 5: bitEnd |= 0x20; break;
                case 6: bitEnd |= 0x40; break;
                default:
                    break;
            }
        }

        // Defaults are start op 1 and end op 0; -2 is used only inside this method to mark an
        // empty week mask.
        timer.mStartOp = 1;
        timer.mEndOp = 0;
        timerIllegal = false;
        // Date mode clears both masks; week mode copies them, and an empty mask flags its side
        // with -2.
        if(isDateMode()){
            timer.mStartW = (byte)0;
            timer.mEndW = (byte)0;
        }else{
            timer.mStartW = bitStart;
            if (timer.mStartW == 0) {
                timer.mStartOp = -2;
            }
            timer.mEndW = bitEnd;
            if (timer.mEndW == 0) {
                timer.mEndOp = -2;
            }
        }
        timer.mStartWeek = "";
        timer.mEndWeek = "";
        timer.mEnable = isTimerEnable();
        // calendarTs is the same object as calendarStart, not a copy, so zeroing seconds here also
        // changes the form's calendar.
        Calendar calendarTs = calendarStart;
        calendarTs.set(Calendar.SECOND, 0);
        timer.mStartUnixtime = calendarTs.getTimeInMillis()/1000;
        // Fields are not zero-padded and the month is made 1-based: Calendar month 2, day 7 at
        // 9:05 gives "<year>/3/7 9:5:00".
        timer.mStartTime = calendarTs.get(Calendar.YEAR)+"/"+(calendarTs.get(Calendar.MONTH)+1)+"/"+
                calendarTs.get(Calendar.DAY_OF_MONTH)+" "+calendarTs.get(Calendar.HOUR_OF_DAY)+":"+
                calendarTs.get(Calendar.MINUTE)+":00";
        // For an empty start mask the op is restored to 1 and timerIllegal is set. The time string
        // is rebuilt on the fixed year written here and parsed in the device's default time zone
        // to get the Unix seconds. On ParseException the value from the real calendar is kept.
        if (timer.mStartOp == -2) {
            timerIllegal = true;
            timer.mStartOp = 1;
            SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String myDateStr = "2018/"+(calendarTs.get(Calendar.MONTH)+1)+"/"+
                    calendarTs.get(Calendar.DAY_OF_MONTH)+" "+calendarTs.get(Calendar.HOUR_OF_DAY)+":"+
                    calendarTs.get(Calendar.MINUTE)+":00";
            timer.mStartTime = myDateStr;
            try {
                Date date = f.parse(myDateStr);
                long epoch = date.getTime();
                timer.mStartUnixtime = epoch / 1000L;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Same aliasing as above: this is calendarStop itself.
        Calendar calendarTe = calendarStop;
        calendarTe.set(Calendar.SECOND, 0);
        timer.mEndUnixtime = calendarTe.getTimeInMillis()/1000;
        timer.mEndTime = calendarTe.get(Calendar.YEAR)+"/"+ (calendarTe.get(Calendar.MONTH)+1) + "/"+
                calendarTe.get(Calendar.DAY_OF_MONTH)+" "+calendarTe.get(Calendar.HOUR_OF_DAY)+":"+
                calendarTe.get(Calendar.MINUTE)+":00";
        // Same handling for an empty stop mask, restoring the end op to 0.
        if (timer.mEndOp == -2) {
            timerIllegal = true;
            timer.mEndOp = 0;
            SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String myDateStr = "2018/"+ (calendarTe.get(Calendar.MONTH)+1) + "/"+
                    calendarTe.get(Calendar.DAY_OF_MONTH)+" "+calendarTe.get(Calendar.HOUR_OF_DAY)+":"+
                    calendarTe.get(Calendar.MINUTE)+":00";
            timer.mEndTime = myDateStr;
            try {
                Date date = f.parse(myDateStr);
                long epoch = date.getTime();
                timer.mEndUnixtime = epoch / 1000L;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The scene check runs last, so a selected scene sets the start op to 2 even after the
        // empty-mask path reset it to 1; -1 means no scene is selected.
        int sceneIndex = timerSceneFunctionBar.getSelectedPostion();
        if (sceneIndex != -1) {
            timer.mStartOp = 2;
            timer.mSceId = scenes.get(sceneIndex).sceneId;
        }
        return timer;
    }

    /**
     * Builds a fresh timer with ids 0 and the current name. The schedule is built first so
     * timerIllegal is current, then the target is checked, the limit of four enforced and the mesh
     * id set before sending.
     */
    private void addNewTimer() {
        BltcNodeTimer baseTimer = new BltcNodeTimer();
        baseTimer = updateScheduleSet(baseTimer);
        baseTimer.mTimerId = 0;
        baseTimer.mTimerName = textTimerName.getText().toString();
        baseTimer.mStartAlarmId = 0;
        baseTimer.mEndAlarmId = 0;
        if (isTargetLight()) {
            NodeItem light = getTargetLight();
            if (light == null) {
                showWarnningDialog(getString(R.string.timer_no_target_title), getString(R.string.timer_no_target_message));
                return;
            } else if (nodeItem.nodeTimer.size() >= 4) {
                String message = light.nodeName + String.format(getString(R.string.timer_full_message), 4);
                showWarnningDialog(getString(R.string.timer_full_title), message);
                return;
            }
            baseTimer.mIsGroup = false;
            // Node timers carry the node's meshId; the group branch below uses groupId.
            baseTimer.mMeshId = light.meshId;
            if (timerIllegal) {
                showTimeIllegalWeekMessage();
            } else {
                addNewLightSchedule(light, baseTimer);
            }
        } else {
            GroupItem group = getTargetGroup();
            if (group == null) {
                showWarnningDialog(getString(R.string.timer_no_target_title), getString(R.string.timer_no_target_message));
                return;
            } else if (groupItem.nodeTimer.size() >= 4) {
                String message = group.groupName + String.format(getString(R.string.timer_full_message), 4);
                showWarnningDialog(getString(R.string.timer_full_title), message);
                return;
            }
            baseTimer.mIsGroup = true;
            baseTimer.mMeshId = group.groupId;
            if (timerIllegal) {
                showTimeIllegalWeekMessage();
            } else {
                addNewGroupSchedule(group, baseTimer);
            }
        }
    }

    /**
     * A positive address below 1000 is looked up as a node; a positive address of 1000 or more
     * gives null, which the callers report as no target; zero or negative gives a blank NodeItem.
     */
    private NodeItem getTargetLight() {
        if(mTargetAddress > 0){
            if(mTargetAddress <1000){
                return eBEE_gateway.socketConnect.getNodeItem(mTargetAddress);
            }
            return null;
        }
        return new NodeItem();
    }

    /**
     * Sends through the node alarm command and holds the busy dialog until SOCKET_TIMER closes the
     * screen.
     */
    private void addNewLightSchedule(NodeItem light, BltcNodeTimer timer) {
        eBEE_gateway.socketConnect.sendAlarmSetStart(timer);
        busyShow();
    }

    /**
     * Mirror of getTargetLight: a positive address below 1000 gives null, higher ones are looked
     * up as groups, and a non-positive one gives a blank GroupItem.
     */
    private GroupItem getTargetGroup() {
        if(mTargetAddress > 0){
            if(mTargetAddress < 1000){
                return null;
            }
            return eBEE_gateway.socketConnect.getGroupItem(mTargetAddress);
        }
        return new GroupItem();
    }

    /**
     * Sends through the group alarm command and holds the busy dialog until SOCKET_TIMER arrives.
     */
    private void addNewGroupSchedule(GroupItem group, BltcNodeTimer timer) {
        eBEE_gateway.socketConnect.sendGAlarmSetStart(timer);
        busyShow();
    }

    private Handler handler = new Handler();
    /**
     * Confirm first checks that the target exists, then warns about an offline light or group
     * member. The BltcUtil warnings receive go and noGo, so the user can still save or leave; an
     * online target runs go directly.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            if (isTargetLight()) {
                NodeItem light = getTargetLight();
                if (light == null) {
                    showWarnningDialog(getString(R.string.timer_no_target_title), getString(R.string.timer_no_target_message));
                } else if (!light.isOnline) {
                    BltcUtil.showOffLineWarning(BltcTimerSettingActivity.this, light.nodeName, go, noGo);
                } else {
                    go.run();
                }
            } else {
                GroupItem group = getTargetGroup();
                if (group == null) {
                    showWarnningDialog(getString(R.string.timer_no_target_title), getString(R.string.timer_no_target_message));
                }
                else if (group.isMemberOffline() != null) {
                    BltcUtil.showGroupMemberOffLineWarning(BltcTimerSettingActivity.this, group.groupName, group.isMemberOffline().nodeName, go, noGo);
                } else {
                    go.run();
                }
            }
        }

        // Cancel leaves the screen without sending anything.
        @Override
        public void clickRight() {
            noGo.run();
        }

        // The time check comes first; isEditTimer then picks updating the loaded timer or adding a
        // new one.
        final Runnable go = new Runnable() {
            @Override
            public void run() {
                if (isTimeSettingLegal()) {
                    if (isEditTimer) {
                        updateEditingTimer();
                    } else {
                        addNewTimer();
                    }
                }
            }
        };


        final Runnable noGo = new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        };
    };

    /**
     * Inner adapter that reads activity state (isTargetLight, isTimerEnable and the gateway
     * socket). It lists online nodes, or groups not all off, as a single-select list whose icons
     * reflect selection.
     */
    private class BltcTimerTargetAdapter extends BltcIconListAdapter {
        private ArrayList<Integer> mIcons;
        private ArrayList<String> mNames;
        private boolean mEnable;
        /**
         * Sentinel stored in mSelectName whenever nothing is selected.
         */
        public static final String NO_TARGET_SELECTED = "no target isChecked";
        private String mSelectName = NO_TARGET_SELECTED;

        /**
         * collectTarget must run before setData, which receives the lists it builds.
         */
        public BltcTimerTargetAdapter(@NonNull Context context) {
            super(context);
            collectTarget();
            setSelectedMode(SelectMode.SINGLE_SELECT);
            setShowSelectedIcon(false);
            setData(mIcons, mNames);
            setOnItemClickListeners(onItemClickListener);
        }

        /**
         * Rebuilds the lists from the gateway's current NODES or GROUPS and hands them to the base
         * adapter again.
         */
        public void reCollectTarget() {
            collectTarget();
            setData(mIcons, mNames);
        }

        /**
         * Builds new parallel lists, so icon i always belongs to name i, then replaces the fields
         * in one step.
         */
        private void collectTarget() {
            ArrayList<Integer> icons = new ArrayList<Integer>();
            ArrayList<String> names = new ArrayList<String>();
            if (isTargetLight()) {
                ArrayList<NodeItem> nodeItems = eBEE_gateway.socketConnect.NODES;
                for (int i = 0; i < nodeItems.size(); i++) {
                    if (nodeItems.get(i).isOnline) {
                        icons.add(R.drawable.icon_bulb_off);
                        names.add(nodeItems.get(i).nodeName);
                    }
                }
            } else {
                ArrayList<GroupItem> groupItems = eBEE_gateway.socketConnect.GROUPS;
                for (int i = 0; i < groupItems.size(); i++) {
                    GroupItem group = groupItems.get(i);
                    if (!BltcGroups.isGroupAllOff(group)) {
                        icons.add(R.drawable.icon_group_off);
                        names.add(group.groupName);
                    }
                }
            }
            this.mIcons = icons;
            this.mNames = names;
        }

        private void setEnable(boolean b) {
            this.mEnable = b;
        }

        /**
         * Icons are refreshed before the base class redraws, so every notify reflects the current
         * selection and enable box.
         */
        @Override
        public void notifyDataSetChanged() {
            updateTarget();
            super.notifyDataSetChanged();
        }

        private boolean isSelectedTarget(int i) {
            if (isSelected(i)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * A row that is selected while the timer is enabled gets an "on" icon: nodes are found by
         * name, typeId 3 to 5 get the RGB bulb, 6 the dimmer and others the mono bulb, and an
         * unknown name keeps its icon. Every other row gets the "off" icon.
         */
        private void updateTarget() {
            for (int i = 0; i < mIcons.size(); i++) {
                if (isSelectedTarget(i) && isTimerEnable()) {
                    if (isTargetLight()) {
                        NodeItem updateLight = eBEE_gateway.socketConnect.getNodeByName(mNames.get(i));
                        if (updateLight != null) {
                            if (updateLight.typeId == 0x03 || updateLight.typeId == 0x04 || updateLight.typeId == 0x05) {
                                mIcons.set(i, R.drawable.icon_bulb_rgb);
                            } else if (updateLight.typeId == 0x06) {
                                mIcons.set(i, R.drawable.icon_dimmer_on);
                            } else {
                                mIcons.set(i, R.drawable.icon_bulb_mono);
                            }
                        }
                    } else {
                        mIcons.set(i, R.drawable.icon_group_on);
                    }
                } else {
                    if (isTargetLight()) {
                        mIcons.set(i, R.drawable.icon_bulb_off);
                    } else {
                        mIcons.set(i, R.drawable.icon_group_off);
                    }
                }
            }
        }

        private OnItemClickListener onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clickItem(position);
            }
        };

        /**
         * Stores the name and selects only the first row with that name; with no match the
         * selection is left unchanged. No redraw is triggered.
         */
        public void setSelectedName(String name) {
            mSelectName = name;
            for (int i = 0; i < mNames.size(); i++) {
                if (mNames.get(i).equals(mSelectName)) {
                    setSelected(i, true);
                    break;
                }
            }
        }

        /**
         * Returns the first selected row's name, or null when none is selected.
         */
        public String getSelectedName() {
            for (int i = 0; i < mNames.size(); i++) {
                if (isSelected(i)) {
                    return mNames.get(i);
                }
            }
            return null;
        }

        /**
         * A row showing the disconnect icon is deselected and resets the name to the sentinel; any
         * other row records its name. notifyDataSetChanged then refreshes the icons.
         */
        private void clickItem(int position) {
            if (mIcons.get(position) == R.drawable.icon_bulb_disconnect) {
                setSelected(position, false);
                mSelectName = NO_TARGET_SELECTED;
            } else {
                mSelectName = mNames.get(position);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the busy dialog only when the count is 0, so repeated sends keep it at 1 and one
     * dismiss clears it; the count still rises if the activity is finishing.
     */
    private void busyShow(){
        if(busyCnt == 0){
            busyCnt++;
            if(isFinishing() == false) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        busyDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Does nothing at 0; otherwise lowers the count and dismisses the dialog on the UI thread.
     */
    private void busyDismiss(){
        if(busyCnt > 0){
            busyCnt--;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busyDialog.dismiss();
                }
            });
        }
    }

    /**
     * Indexes array_month_simple with Calendar's 0-based month, so the array needs at least twelve
     * entries.
     */
    public String getMonthString(final Context context, final Calendar calendar) {
        String output = "";
        final String[] months = context.getResources().getStringArray(R.array.array_month_simple);
        output += months[calendar.get(Calendar.MONTH)];
        return output;
    }

    /**
     * The " dd" pattern gives a leading space and two digits, so day 7 becomes " 07", followed by
     * the timer_day_suffix string.
     */
    public String getDayString(final Context context, final Calendar calendar) {
        String output = "";
        SimpleDateFormat dayFormat = new SimpleDateFormat(" dd");
        output += dayFormat.format(calendar.getTime());
        output += context.getResources().getString(R.string.timer_day_suffix);
        return output;
    }
}
