/*
 * Reuses the five-color screen with fewer controls. On each resume, after the parent's setup, it
 * passes GONE to the color picker, RGB radio and color-temperature setters. It then centres the
 * brightness layout vertically at full width and content height.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.view.View;
import android.widget.RelativeLayout;

public class SingleColorSettingActivity extends FiveColorSettingActivity {

    /**
     * onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        super.setColorPickerVisibility(View.GONE);
        super.setLayoutRadioRgbVisibility(View.GONE);
        super.setColorTemperatureVisibility(View.GONE);

        RelativeLayout.LayoutParams paramsA = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        paramsA.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        relativeLayoutBrightnessAndColorTemperature.setLayoutParams(paramsA);
    }
}
