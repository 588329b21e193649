/*
 * Reuses the five-color screen: on each resume, after the parent's setup, it passes View.INVISIBLE
 * to the inherited color-temperature visibility setter.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.view.View;

public class FourColorSettingActivity extends FiveColorSettingActivity {

    /**
     * onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        super.setColorTemperatureVisibility(View.INVISIBLE);
    }

}
