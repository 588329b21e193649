/*
 * Edits a mesh node's day/night behaviour, which runs either on a schedule (on and off hour and
 * minute) or on light-sensor thresholds in lux, with a master checkbox that turns the chosen mode
 * on or off. onCreate builds the views and the seekbar listeners. onResume fetches the NodeItem
 * for meshId from the gateway's socket connection, and setView copies its fields into the widgets
 * before setting fromUser so that later seekbar moves are written back. Every edit writes straight
 * into that shared NodeItem. light_sensor_time_on_sec picks the mode (0 means schedule, anything
 * else means light sensor), and the master checkbox decides which of the two enable flags is 1.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcMotionDayNightSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    /**
     * Node id read from the MESH_ID extra (default 0); onResume uses it to look up the node.
     */
    private int         meshId;

    private NodeItem    nodeItem;
    private TextView onTime, offTime;
    private BltcBubblechatSeekbar lightSensorOn, lightSensorOff;
    private CheckBox    dayNightCheck, timeCheck, lightCheck;
    private LinearLayout    lsOn, lsOff;

    /**
     * The seekbar listeners act only while this is true. setView sets it at its end, after it has
     * placed the stored values, so they are not written back as user edits.
     */
    private boolean fromUser;

    private BltcDialogMessage   dialogMessage;
    /**
     * Current thresholds in lux, always bar position plus 3, mirrored into nodeItem by the
     * listeners.
     */
    private int lsOnLux, lsOffLux;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_motion_day_night_setting);
        initView();
    }

    @SuppressLint("NewApi")
    private void initView(){
        // eBEE_position is inherited from the base activity and is passed on as the POSITION
        // extra.
        eBEE_position       = getIntent().getIntExtra("POSITION", 0);
        meshId              = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        lsOnLux        = 0;
        lsOffLux       = 0;
        fromUser            = false;
        dialogMessage       = new BltcDialogMessage(this);
        ((ImageView)findViewById(R.id.image_back)).setOnClickListener(this::onClick);
        timeCheck = (CheckBox) findViewById(R.id.time_check);
        timeCheck.setOnClickListener(this::onClick);
        lightCheck = (CheckBox) findViewById(R.id.light_sensor_check);
        lightCheck.setOnClickListener(this::onClick);
        dayNightCheck = (CheckBox) findViewById(R.id.checkbox_day_night);
        dayNightCheck.setOnClickListener(this::onClick);

        onTime = (TextView) findViewById(R.id.on_time);
        onTime.setOnClickListener(this::onClick);
        TextView onTxv = (TextView) findViewById(R.id.on_time_txv);
        onTxv.setOnClickListener(this::onClick);
        offTime = (TextView) findViewById(R.id.off_time);
        offTime.setOnClickListener(this::onClick);
        TextView offTxv = (TextView) findViewById(R.id.off_time_txv);
        offTxv.setOnClickListener(this::onClick);

        // Seekbar progress maps to lux value minus 3
        lsOn = (LinearLayout) findViewById(R.id.light_sensor_on);
        lightSensorOn = new BltcBubblechatSeekbar(lsOn);
        // Both bars span positions 0 to 17, and each listener narrows the usable part below.
        lightSensorOn.setMax(17);
        lightSensorOn.setMin(0);
        lightSensorOn.setOnChangeListener(progress -> {
            if (fromUser){
                // Capping the on bar at position 14 keeps the on value between 3 and 17 lux.
                if (progress > 14) {
                    lightSensorOn.setProgress(14);
                    progress = 14;
                }
                lsOnLux = progress + 3;
                nodeItem.light_sensor_on = lsOnLux;
                // Keeps off at least 3 lux above on by moving the off bar to position
                // lsOnLux, which is lux lsOnLux + 3. Example: on position 10 gives 13
                // lux, so an off value below 16 is pushed to position 13, which is 16 lux.
                if ((lsOnLux + 3) > lsOffLux){
                    runOnUiThread(() -> lightSensorOff.setProgress(lsOnLux));
                }
                lightSensorOn.setText(lsOnLux + "lux");
            }
        });
        lsOff = (LinearLayout) findViewById(R.id.light_sensor_off);
        lightSensorOff = new BltcBubblechatSeekbar(lsOff);
        lightSensorOff.setMax(17);
        lightSensorOff.setMin(0);
        lightSensorOff.setOnChangeListener(progress -> {
            if (fromUser){
                // Flooring the off bar at position 3 keeps the off value between 6 and 20 lux, so
                // pushing on down to off minus 3 never goes below position 0.
                if (progress < 3) {
                    lightSensorOff.setProgress(3);
                    progress = 3;
                }
                lsOffLux = progress + 3;
                nodeItem.light_sensor_off = lsOffLux;
                // Mirror rule: pulls on down to lux lsOffLux - 3, which is position
                // lsOffLux - 6. Example: off position 5 gives 8 lux, so an on value above 5
                // is moved to position 2, which is 5 lux.
                if ((lsOffLux - 3) < lsOnLux){
                    runOnUiThread(() -> lightSensorOn.setProgress(lsOffLux - 6));
                }
                lightSensorOff.setText(lsOffLux + "lux");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Until onResume has loaded the node, every click except back is dropped, because each
        // handler writes into nodeItem.
        if (nodeItem == null && v.getId() != R.id.image_back) return;
        switch (v.getId()){
            case R.id.checkbox_day_night:
                checkDayNight();
                break;
            case R.id.off_time:
            case R.id.off_time_txv:
                showTimePicker(false);
                break;
            case R.id.on_time:
            case R.id.on_time_txv:
                showTimePicker(true);
                break;
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.time_check:
                // The time and light checkboxes act as a radio pair, and unchecking the one that
                // is checked is undone. Choosing time sets on_sec to 0 (schedule mode), copies the
                // master checkbox into the time enable flag and clears the light flag.
                if (timeCheck.isChecked()){
                    lightCheck.setChecked(false);
                    nodeItem.light_sensor_time_enable = dayNightCheck.isChecked() ? 1 : 0;
                    nodeItem.light_sensor_enable = 0;
                    nodeItem.light_sensor_time_on_sec = 0;
                }else {
                    timeCheck.setChecked(true);
                }
                break;
            case R.id.light_sensor_check:
                // Choosing the light sensor shows its explanation dialog, marks light mode with
                // on_sec 1, and moves the master checkbox state onto the light enable flag.
                if (lightCheck.isChecked()){
                    showLightSensorDialog();
                    timeCheck.setChecked(false);
                    nodeItem.light_sensor_enable = dayNightCheck.isChecked() ? 1 : 0;
                    nodeItem.light_sensor_time_enable = 0;
                    nodeItem.light_sensor_time_on_sec = 1;
                }else {
                    lightCheck.setChecked(true);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the gateway or its connection is missing, nodeItem stays null and setView does not
        // run, so clicks stay blocked and fromUser stays false.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            ShowMessenge.DbgLog(getClass().getSimpleName(), nodeItem.motionToString());
            setView();
        }
    }

    private void setView(){
        // The mode checkbox is chosen from on_sec exactly as in checkDayNight: 0 is schedule,
        // anything else is light sensor.
        if (nodeItem.light_sensor_time_on_sec == 0){
            runOnUiThread(() -> {
                timeCheck.setChecked(true);
                lightCheck.setChecked(false);
            });
        }else {
            runOnUiThread(() -> {
                timeCheck.setChecked(false);
                lightCheck.setChecked(true);
            });
        }

        lsOnLux  = nodeItem.light_sensor_on;
        lsOffLux = nodeItem.light_sensor_off;
        ShowMessenge.DbgLog(getClass().getSimpleName(), "on: " + lsOnLux + ", off: " + lsOffLux);
        runOnUiThread(() -> {
            // The master checkbox shows on when either enable flag is 1.
            if (nodeItem.light_sensor_time_enable == 1 || nodeItem.light_sensor_enable == 1){
                dayNightCheck.setChecked(true);
            }else {
                dayNightCheck.setChecked(false);
            }
            onTime.setText(setTime(nodeItem.light_sensor_time_on_hour, nodeItem.light_sensor_time_on_minute));
            offTime.setText(setTime(nodeItem.light_sensor_time_off_hour, nodeItem.light_sensor_time_off_minute));
            // A stored on value above 17 puts the bar at its cap of 14 while the text still shows
            // the stored value; for example 20 gives position 14 with "20lux".
            if (lsOnLux > 17){
                lightSensorOn.setProgress(14);
            }else {
                lightSensorOn.setProgress(lsOnLux - 3);
            }
            lightSensorOn.setText(lsOnLux + "lux");

            // A stored off value below 6 puts the bar at its floor of 3 while the text keeps the
            // stored value; for example 4 gives position 3 with "4lux".
            if (lsOffLux < 6){
                lightSensorOff.setProgress(3);
            }else {
                lightSensorOff.setProgress(lsOffLux - 3);
            }

            lightSensorOff.setText(lsOffLux + "lux");
        });
        fromUser = true;
    }

    /**
     * Pads each part to two digits when it is below 10, so 7 and 5 give "07:05".
     */
    private String setTime(int h, int m){
        String hour = h + "";
        String minute = m + "";
        if (h < 10){
            hour = "0" + h;
        }
        if (m < 10){
            minute = "0" + m;
        }
        return  hour + ":" + minute;
    }

    /**
     * isOnTime selects the on time (true) or the off time (false). The picker opens at the stored
     * value.
     */
    private void showTimePicker(boolean isOnTime){
        int hour, minute;
        if (isOnTime) {
            hour = nodeItem.light_sensor_time_on_hour;
            minute = nodeItem.light_sensor_time_on_minute;
        }else {
            hour = nodeItem.light_sensor_time_off_hour;
            minute = nodeItem.light_sensor_time_off_minute;
        }
        // The picker opens at the stored time and reports the chosen hour and minute to this
        // callback.
        BltcDialogTimePicker    timePicker = new BltcDialogTimePicker(this, (view, hourOfDay, minute1) -> {
            if (isOnTime){
                // An on time equal to the stored off time is rejected with an error and the stored
                // on time is kept; for example, with off at 18:00, choosing 18:00 leaves on
                // unchanged. The label is refreshed either way, so it shows whatever is stored.
                if (hourOfDay == nodeItem.light_sensor_time_off_hour && minute1 == nodeItem.light_sensor_time_off_minute){
                    showTimeError();
                }else {
                    nodeItem.light_sensor_time_on_hour = hourOfDay;
                    nodeItem.light_sensor_time_on_minute = minute1;
                }
                runOnUiThread(() -> onTime.setText(setTime(nodeItem.light_sensor_time_on_hour, nodeItem.light_sensor_time_on_minute)));
            }else {
                // The same rule applies the other way: the off time may not equal the stored on
                // time.
                if (hourOfDay == nodeItem.light_sensor_time_on_hour && minute1 == nodeItem.light_sensor_time_on_minute){
                    showTimeError();
                }else {
                    nodeItem.light_sensor_time_off_hour = hourOfDay;
                    nodeItem.light_sensor_time_off_minute = minute1;
                }
                runOnUiThread(() -> offTime.setText(setTime(nodeItem.light_sensor_time_off_hour, nodeItem.light_sensor_time_off_minute)));
            }
        }, hour, minute);
        if(isOnTime)   timePicker.setTitle(getString(R.string.light_motion_light_sensor_time_on_title));
        else    timePicker.setTitle(getString(R.string.light_motion_light_sensor_time_off_title));
        // The dialog is shown only if the activity is not finishing.
        if (!isFinishing()) runOnUiThread(timePicker::show);
    }

    /**
     * Reuses the one dialogMessage instance, so each call resets its title, message, button name
     * and listener before showing it.
     */
    private void showTimeError(){
        dialogMessage.setTitle(getString(R.string.timer_setting_illegal_title));
        dialogMessage.setMessage(getString(R.string.timer_setting_illegal_message));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(v -> runOnUiThread(() -> dialogMessage.dismiss()));
        if (!isFinishing()) runOnUiThread(() -> dialogMessage.show());
    }

    private void showLightSensorDialog(){
        dialogMessage.setTitle(getString(R.string.light_motion_light_sensor_title));
        dialogMessage.setMessage(getString(R.string.light_motion_light_sensor_message));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(v -> runOnUiThread(() -> dialogMessage.dismiss()));
        if (!isFinishing()) runOnUiThread(() -> dialogMessage.show());
    }

    /**
     * Called after the master checkbox is clicked. When checked, it turns on only the enable flag
     * for the current mode (on_sec 0 means time, otherwise light). When unchecked, it clears both
     * flags.
     */
    private void checkDayNight(){
        if (dayNightCheck.isChecked()){
            if (nodeItem.light_sensor_time_on_sec == 0){
                nodeItem.light_sensor_time_enable = 1;
                nodeItem.light_sensor_enable = 0;
            }else {
                nodeItem.light_sensor_time_enable = 0;
                nodeItem.light_sensor_enable = 1;
            }
        }else {
            nodeItem.light_sensor_time_enable = 0;
            nodeItem.light_sensor_enable = 0;
        }
    }
}
