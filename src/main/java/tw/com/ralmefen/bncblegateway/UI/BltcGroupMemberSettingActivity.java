/*
 * Reuses the color-setting screen to edit a single mesh node while it is set up as a group member.
 * onStart reads the node from the socket connection and uses the TYPE extra, and for some types
 * the node's wMode, to decide which of the inherited controls stay visible. It also hides the
 * edit, scene, timer and bottom bars. The color, color-temperature and RGB-cycle overrides record
 * what the user last chose. onBackPressed returns those choices under result code 112233 only when
 * a scene was deselected.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupMemberSettingActivity extends FiveColorSettingActivity {
    public static final String RESULT_GROUP_SETTING_MODE = "light mode";
    public static final String RESULT_GROUP_SETTING_IS_DESELECT_SCENE = "groups setting color deselect scene";
    /**
     * Set only through deSelectScene. It decides whether onBackPressed includes the mesh id, mode
     * and pmode extras.
     */
    private boolean isDeselectScene = false;
    private int meshId;
    /**
     * Starts as the node's stored mode each time onStart runs. It then becomes 0 after a color
     * change or 1 after a color-temperature change.
     */
    private byte mode;
    /**
     * True while an RGB cycle started on this screen is running, and false once it is stopped.
     */
    private boolean pMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Nothing is read or hidden without a gateway connection, so meshId stays 0 and all
        // controls stay visible. This runs on every start, so mode is reloaded from the node and
        // any choice not yet returned is replaced.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
            mode = eBEE_gateway.socketConnect.getNodeItem(meshId).mode;
            int draw = getIntent().getIntExtra("TYPE", 0);
            int wmode = 0;

            // Types 1 and 2 hide the color picker and RGB radio and vertically center the
            // brightness/color-temperature block; type 1 also hides color temperature. Types 3 and
            // 4 only hide color temperature. Any other type shows everything.
            switch (draw) {
                case 1:
                    super.setColorPickerVisibility(View.GONE);
                    super.setLayoutRadioRgbVisibility(View.GONE);
                    super.setColorTemperatureVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);
                    break;
                case 2:
                    super.setColorPickerVisibility(View.GONE);
                    super.setLayoutRadioRgbVisibility(View.GONE);
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);
                    break;
                case 3:
                case 4:
                    super.setColorTemperatureVisibility(View.GONE);
                    break;
                case 24:
                case 26:
                    // For types 24 and 26 the node's wMode picks the layout. wMode 1 and any
                    // unlisted value act like type 1, wMode 2 like type 2, and wMode 5 like types
                    // 3 and 4.
                    wmode = eBEE_gateway.socketConnect.getNodeItem(meshId).wMode;
                    switch (wmode) {
                        case 1:
                            super.setColorPickerVisibility(View.GONE);
                            super.setLayoutRadioRgbVisibility(View.GONE);
                            super.setColorTemperatureVisibility(View.GONE);
                            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);
                            break;
                        case 2:
                            super.setColorPickerVisibility(View.GONE);
                            super.setLayoutRadioRgbVisibility(View.GONE);
                            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);
                            break;
                        case 5:
                            super.setColorTemperatureVisibility(View.GONE);
                            break;
                        default:
                            super.setColorPickerVisibility(View.GONE);
                            super.setLayoutRadioRgbVisibility(View.GONE);
                            super.setColorTemperatureVisibility(View.GONE);
                            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);
                            break;
                    }
                    break;
                default:
                    break;
            }
            // These four bars are hidden in every case, including when the type is unrecognized.
            super.setEditIconVisibility(View.INVISIBLE);
            super.setSceneBarVisibility(View.INVISIBLE);
            super.setImageTimerVisibility(View.INVISIBLE);
            super.setBottomBarVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void deSelectScene() {
        // Only records the deselection; the result is reported when the user leaves through
        // onBackPressed.
        isDeselectScene = true;
    }

    @Override
    protected void updateColor(int r, int g, int b) {
        super.updateColor(r, g, b);
        // Calls the parent first, then records 0 so that the returned mode reflects a color
        // choice.
        mode = 0;
    }

    @Override
    protected void updateCT(int ct) {
        super.updateCT(ct);
        // Records 1 so that the returned mode reflects a color-temperature choice.
        mode = 1;
    }

    @Override
    protected void startRgbCycle() {
        super.startRgbCycle();
        pMode = true;
    }

    @Override
    protected void stopRgbCycle() {
        super.stopRgbCycle();
        pMode = false;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        ShowMessenge.DbgLog(getClass().getSimpleName(), "isDeselectScene: " + isDeselectScene);
        // Without a deselection the intent carries only the false flag, so the caller gets no mesh
        // id, mode or pmode.
        if (isDeselectScene) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "meshId: " + meshId);
            intent.putExtra(MainActivity.MESH_ID, meshId);
            // mode is a byte, so it is stored as a byte extra and must be read back as a byte.
            intent.putExtra(RESULT_GROUP_SETTING_MODE, mode);
            intent.putExtra("groups setting pmode", pMode);
        }
        intent.putExtra(RESULT_GROUP_SETTING_IS_DESELECT_SCENE, isDeselectScene);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "onBackPressed");
        // The result is set before super.onBackPressed() finishes the activity; the custom code
        // 112233 is used rather than RESULT_OK.
        setResult(112233, intent);
        super.onBackPressed();
    }
}
