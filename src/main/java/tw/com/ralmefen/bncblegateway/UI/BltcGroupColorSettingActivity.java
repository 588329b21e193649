/*
 * Reuses the five-colour setting screen for a group, hiding its edit icon, scene bar, timer and
 * bottom bar, and records the last colour, colour temperature, brightness, cycle mode and cycle
 * time chosen. Colour and temperature picks set BltcGroupSettingActivity.modeChange, and
 * brightness picks set brChange. On back, these values go into the result intent only after
 * deSelectScene has been called, and the result code is always 112233.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupColorSettingActivity extends FiveColorSettingActivity
{
    /**
     * Extra keys for the result intent. The light mode uses the literal key "light mode" instead
     * of one of these constants.
     */
    public static final String RESULT_GROUP_SETTING_COLOR="groups setting color";
    public static final String RESULT_GROUP_SETTING_PMODE="groups setting pmode";
    public static final String RESULT_GROUP_SETTING_CYCLE_TIME="groups setting cycle time";
    public static final String RESULT_GROUP_SETTING_IS_DESELECT_SCENE="groups setting color deselect scene";
    public static final String RESULT_GROUP_SETTING_COLOR_TEMPERATURE="groups setting color temperature";
    public static final String RESULT_GROUP_SETTING_BRIGHTNESS="groups setting brightness";

    private boolean isDeselectScene = false;

    /**
     * mode is 0 after an RGB pick and 1 after a colour temperature pick. Any value never set keeps
     * its default of 0 or false when returned.
     */
    private byte mode;
    private int color,cycleTime,ct,br;
    private boolean pMode;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        super.setEditIconVisibility(View.INVISIBLE);
        super.setSceneBarVisibility(View.INVISIBLE);
        super.setImageTimerVisibility(View.INVISIBLE);
        super.setBottomBarVisibility(View.INVISIBLE);
    }

    @Override
    protected void updateColor(int r, int g, int b)
    {
        super.updateColor(r, g, b);
        color = Color.rgb(r,g,b);
        mode = 0;
        BltcGroupSettingActivity.modeChange = true;
    }

    @Override
    protected void updateCT(int ct)
    {
        super.updateCT(ct);
        mode = 1;
        this.ct = ct;
        BltcGroupSettingActivity.modeChange = true;
    }

    @Override
    protected void updateBrightNess(int br)
    {
        super.updateBrightNess(br);
        this.br = br;
        BltcGroupSettingActivity.brChange = true;
    }

    @Override
    protected void startRgbCycle()
    {
        super.startRgbCycle();
        pMode = true;

    }

    @Override
    protected void stopRgbCycle()
    {
        super.stopRgbCycle();
        pMode = false;
    }

    @Override
    protected void showRgbCycleSpeedDialog()
    {
        super.showRgbCycleSpeedDialog();
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ColorSetting nodeItem.cycleTime: " + this.nodeItem.cycleTime);
    }

    @Override
    protected void setRgbCycleTime(BltcRgbCycleSpeedSelectDialog.RgbCycleSpeed rgbCycleSpeed)
    {
        super.setRgbCycleTime(rgbCycleSpeed);
        // Maps the chosen speed to the returned cycle time: slow 60, middle 15, fast 8, and 2 for
        // any other speed.
        switch (rgbCycleSpeed)
        {
            case SLOW_SPEED:
                cycleTime = 60;
                break;
            case MIDDLE_SPEED:
                cycleTime = 15;
                break;
            case FAST_SPEED:
                cycleTime = 8;
                break;
            default:
                cycleTime = 2;
        }
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ColorSetting cycleTime: " + this.cycleTime);
    }

    @Override
    public void deSelectScene()
    {
        isDeselectScene = true;
    }

    @Override
    public void onBackPressed()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_GROUP_SETTING_IS_DESELECT_SCENE, isDeselectScene);
        // Echoes back the mesh id this screen received, or 0 when it was missing.
        returnIntent.putExtra(MainActivity.MESH_ID,this.getIntent().getIntExtra(MainActivity.MESH_ID,0));
        // Without a scene deselection, only the flag and the mesh id are returned.
        if (isDeselectScene)
        {
            returnIntent.putExtra(RESULT_GROUP_SETTING_COLOR, color);
            returnIntent.putExtra("light mode", mode);
            returnIntent.putExtra(RESULT_GROUP_SETTING_CYCLE_TIME, cycleTime);
            returnIntent.putExtra(RESULT_GROUP_SETTING_PMODE, pMode);
            returnIntent.putExtra(RESULT_GROUP_SETTING_COLOR_TEMPERATURE, ct);
            returnIntent.putExtra(RESULT_GROUP_SETTING_BRIGHTNESS, br);
        }
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "onBackPressed");
        // The result is set before super.onBackPressed, which finishes the activity and delivers
        // it.
        this.setResult(112233, returnIntent);
        super.onBackPressed();
    }
}
